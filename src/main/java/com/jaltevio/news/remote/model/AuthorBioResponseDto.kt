package com.jaltevio.news.remote.model

/** An author as the news API serves it. */
data class AuthorBioResponseDto(val data: Data) {
    data class Data(val id: Long, val attributes: Attributes, val links: Links? = null)

    data class Attributes(val name: String, val jobTitle: String? = null, val description: String? = null)

    data class Links(val imageUrl: String? = null)
}
