/*
 * Exception whose message combines topic key, article ID, type, contents size and URL.
 */
package app.article

class ArticleSizeException(
    topicKey: String,
    url: String?,
    articleId: Long,
    articleType: String,
    contentsSize: Int
) : Exception(
    "[${topicKey}]: articleId=${articleId}, type=$articleType, contentsSize=$contentsSize, url=$url"
)
