/*
 * An exception whose message combines the topic key, article id, article type and url.
 */
package app.article

class ContentProcessingException(topicKey: String, url: String?, articleId: Long, type: String) : Exception("[$topicKey]: articleId=$articleId, articleType=$type, url=$url")
