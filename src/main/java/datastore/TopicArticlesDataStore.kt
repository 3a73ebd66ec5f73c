/*
 * Keeps each topic's article list in memory after its first read, so later loads skip the database
 * until update rereads the entry or delete drops it.
 */
package datastore

import com.jaltevio.domain.model.ArticleUi
import helper.ArticleHelper
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/** The topics' stored articles, by topic key, kept once read. */
class TopicArticlesDataStore(private val articleHelper: ArticleHelper) {
    private val cache = ConcurrentHashMap<String, List<ArticleUi>>()

    /**
     * Returns the live map itself, so callers see later updates and deletes.
     */
    fun getAll(): Map<String, List<ArticleUi>> = cache

    fun load(topicKey: String): Single<List<ArticleUi>> = Single.fromCallable { cache.getOrPut(topicKey) { read(topicKey) } }

    /** Reads the topic's articles again. */
    fun update(topicKey: String) {
        cache[topicKey] = read(topicKey)
    }

    fun delete(topicKey: String) {
        cache.remove(topicKey)
    }

    /**
     * Int.MAX_VALUE as the count leaves the topic's list effectively unlimited.
     */
    private fun read(topicKey: String) = articleHelper.getArticlesByTopic(topicKey, Int.MAX_VALUE)
}
