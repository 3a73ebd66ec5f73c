package app.article

/**
 * Thrown when an article is missing a field.
 *
 * @param topicKey - The topic used to obtain the article
 * @param url - The url of the article
 * @param articleId - The articleId
 * @param missingField - Name of the missing field
 */
class MissingFieldException(
    topicKey: String,
    url: String?,
    articleId: Long,
    missingField: String
) : Exception(
    "[$topicKey]: articleId=$articleId, missingField=$missingField, url=$url"
)
