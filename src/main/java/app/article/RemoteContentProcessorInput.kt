/*
 * Carries the topic key, server article id and table identifier that process reads.
 */
package app.article

import content.ContentIdentifier

data class RemoteContentProcessorInput(val topicKey: String, val articleId: String, val articleTableId: ContentIdentifier)
