/*
 * Maps a tweet's snake_case JSON keys onto Kotlin names and turns the result into a TweetResult.
 */
package com.jaltevio.news.remote.model.content

import app.tweetmodel.TweetResult
import com.squareup.moshi.Json

/** A tweet's JSON, as a tweet content item carries it. */
data class TweetDto(
    @Json(name = "id_str") val id: String,
    @Json(name = "full_text") val text: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val user: User? = null
) {
    data class User(val name: String? = null, @Json(name = "screen_name") val screenName: String? = null)

    /**
     * A missing text becomes empty; with no user, both name and screen name are null.
     */
    fun toTweetResult() = TweetResult(id, text.orEmpty(), user?.name, user?.screenName, createdAt)
}
