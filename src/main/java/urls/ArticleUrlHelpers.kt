package urls

/** URLs of the news API. */
object ArticleUrlHelpers {
    /** The feed of an author's articles under the list API URL the config sync stored. */
    fun buildAuthorFeedUrl(listApiUrl: String, platform: String, version: String, authorId: String) =
        "${listApiUrl}authors/$authorId?platform=$platform&version=$version"

    object ArticleUrlBuilder {
        /** An article (or author) by id under the article API URL the config sync stored. */
        fun buildUrl(articleApiUrl: String, platform: String, siteId: String, articleId: String) =
            "$articleApiUrl$articleId?platform=$platform&site=$siteId"
    }
}
