/*
 * Defines the closed set of pager user actions: argument-free actions as singletons, and others
 * that carry a topic, its key and name, or its id.
 */
package com.jaltevio.topic.ui.pager

import com.jaltevio.domain.model.Topic

internal sealed class PagerUserIntent {
    object ScrollToTopUserIntent : PagerUserIntent()
    object BackUserIntent : PagerUserIntent()
    object DismissUserIntent : PagerUserIntent()
    object RefreshUserIntent : PagerUserIntent()
    data class TopicOpenedUserIntent(val topicKey: String, val topicName: String) : PagerUserIntent()
    data class TopicSelectedUserIntent(val currentTopic: Topic) : PagerUserIntent()
    /**
     * Not a data class, so two instances with the same id compare unequal.
     */
    class TopicIdSelectedUserIntent(val currentTopicId : Long) : PagerUserIntent()
}
