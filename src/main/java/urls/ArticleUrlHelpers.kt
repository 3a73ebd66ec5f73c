package urls

/** URLs of the news API. */
object ArticleUrlHelpers {
    object ArticleUrlBuilder {
        /** An article (or author) by id under the article API URL the config sync stored. */
        fun buildUrl(articleApiUrl: String, platform: String, siteId: String, articleId: String) =
            "$articleApiUrl$articleId?platform=$platform&site=$siteId"
    }
}
