package app.tweetparsing

import app.tweetmodel.TweetResult

/** Turns a tweet content item's JSON into a [TweetResult]. */
interface TweetParser {
    fun parseTweet(tweetJsonString: String?): TweetResult?
}
