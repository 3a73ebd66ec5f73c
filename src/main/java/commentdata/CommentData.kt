package commentdata

/** A comments site: its articles' comments are kept under "<siteName>-prod-<article id>". */
data class SiteInfo(val siteName: String)

/** How many comments are kept under [key]. */
data class CommentCount(val key: String, val count: Int)
