package helper

/** An article's entry in a topic: its type and whether it leads the topic (primary, secondary). */
data class ArticleFlags(
    val contentType: String?,
    val topicKey: String,
    val articleId: String,
    val isPrimary: Boolean,
    val isSecondary: Boolean
)
