package com.jaltevio.domain.model

/** One stored content item of an article, at its [position] (the lead media is at -1). */
data class Content(
    val id: Long,
    val type: String,
    val position: Int,
    val title: String?,
    val text: String?,
    val url: String?,
    val externalId: String?
)
