package com.jaltevio.domain.model

/**
 * A stored article as the screens show it. [contentId] is its row in the article table, the
 * parent of its contents; [topicKey] is the topic it was read under.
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
    val isBookmarked: Boolean
)
