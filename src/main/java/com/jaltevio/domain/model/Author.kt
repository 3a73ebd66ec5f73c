package com.jaltevio.domain.model

/** An article's author, with whether the user follows them. */
data class Author(
    val id: String?,
    val name: String,
    val imageUrl: String,
    val jobTitle: String?,
    val description: String?,
    val isFollowed: Boolean
) {
    companion object {
        fun withFollowed(author: Author, isFollowed: Boolean) = author.copy(isFollowed = isFollowed)
    }
}
