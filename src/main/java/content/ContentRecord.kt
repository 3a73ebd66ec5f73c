package content

/** A content item as stored: whose it is, where it stands and what it holds. */
data class ContentRecord(
    val topicKey: String,
    val articleId: String?,
    val parentId: String,
    val position: Int,
    val type: String,
    val title: String? = null,
    val text: String? = null,
    val url: String? = null,
    val externalId: String? = null
)
