/*
 * Turns a tweet JSON string into a TweetResult by reading it as a TweetDto with Moshi and then
 * converting that DTO.
 */
package app.tweets

import app.tweetmodel.TweetResult
import app.tweetparsing.TweetParser
import com.jaltevio.news.remote.RemoteService
import com.jaltevio.news.remote.model.content.TweetDto
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import content.ContentTypeHelper
import database.MirrorDatabaseHelper
import flavor.FlavorConfig

class TweetJsonParser(
    private val mirrorDatabaseHelper: MirrorDatabaseHelper,
    private val contentTypeHelper: ContentTypeHelper,
    private val flavorConfig: FlavorConfig,
    private val moshi: Moshi
) : TweetParser {

    // Built lazily from the shared RemoteService Moshi instance
    private val tweetAdapter: JsonAdapter<TweetDto> by lazy {
        RemoteService.moshi.adapter(TweetDto::class.java)
    }

    override fun parseTweet(tweetJsonString: String?): TweetResult? {
        // A null string, or a null result from fromJson, yields null; malformed JSON makes
        // fromJson throw, and nothing here catches it.
        return tweetJsonString?.let { tweetAdapter.fromJson(it) }?.toTweetResult()
    }
}
