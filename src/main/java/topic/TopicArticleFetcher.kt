package topic

import android.database.sqlite.SQLiteDatabase
import com.jaltevio.news.remote.model.ArticleResponseDto
import helper.ArticleFlags

/**
 * A topic feed's article requests and their replies, which RemoteArticleProcessor stores; the
 * fetcher itself comes with the topic feed.
 */
interface TopicArticleFetcher {
    class ArticleRequest(
        val database: SQLiteDatabase,
        val topicKey: String,
        val flags: Map<String, MutableList<ArticleFlags>>,
        val contentHashes: Map<String, Pair<Int, String>>
    )

    class ArticleReply(val index: Int, val articleResponseDto: ArticleResponseDto)
}
