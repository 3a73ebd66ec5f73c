package com.jaltevio.news.remote.model

import com.jaltevio.domain.model.Tag
import com.jaltevio.news.remote.model.content.ArticleContentDto

/** One article as the news API serves it: the article itself and its content items, in order. */
data class ArticleResponseDto(val data: ArticleDto, val included: List<ArticleContentDto> = emptyList()) {

    /** A missing id or type reads as 0 or "", which the article's validation rejects. */
    data class ArticleDto(val id: Long = 0, val type: String = "", val attributes: Attributes)

    data class Attributes(
        val title: String? = null,
        val url: String? = null,
        val checksum: String? = null,
        val createdDate: String? = null,
        val publishedDate: String? = null,
        val lastModifiedDate: String? = null,
        val leadMedia: ArticleContentDto? = null,
        val tags: List<Tag> = emptyList(),
        val section: String? = null,
        val hasComments: Boolean = false,
        val isLoginRequired: Boolean = false,
        val puzzleLink: String? = null
    )
}
