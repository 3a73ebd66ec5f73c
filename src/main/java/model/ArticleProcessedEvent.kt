package model

/** Names one article's processed contents: the topic it was stored under and its id. */
data class ArticleProcessedEvent(val topicKey: String?, val articleId: String?)
