package com.jaltevio.domain.model

/**
 * A stored article as the screens show it. [contentId] is its row in the article table, the
 * parent of its contents; [topicKey] is the topic it was read under. [commentCount] is filled in
 * from the comments service when a topic page shows the article.
 */
data class ArticleUi(
    val id: String,
    val contentId: String,
    val topicKey: String,
    val type: String,
    val title: String?,
    val url: String?,
    val publishedDate: String?,
    val isRead: Boolean,
    val isBookmarked: Boolean,
    val tags: List<Tag> = emptyList(),
    val section: String = "",
    val hasComments: Boolean = false,
    val isLoginRequired: Boolean = false,
    val puzzleLink: String? = null
) {
    var commentCount: Int = 0

    val isPuzzle: Boolean get() = type == PUZZLE

    /** Where the article is read on the web. */
    val link: String? get() = url

    companion object {
        const val PUZZLE = "puzzle"
    }
}
