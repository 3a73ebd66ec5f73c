package app.tweetmodel

/** A parsed tweet: its id and text, who wrote it and when. */
data class TweetResult(
    val id: String,
    val text: String,
    val authorName: String?,
    val authorScreenName: String?,
    val createdAt: String?
)
