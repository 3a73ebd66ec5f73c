package datastore

import com.jaltevio.domain.model.Content
import content.ContentTypeHelper
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap
import model.ArticleProcessedEvent

/** The processed articles' contents, by key; an article not (yet) processed is read afresh. */
class ArticleContentDataStore(private val contentTypeHelper: ContentTypeHelper) {
    private val cache = ConcurrentHashMap<ArticleProcessedEvent, List<Content>>()

    fun load(key: ArticleProcessedEvent): Single<List<Content>> = Single.fromCallable { cache[key] ?: read(key) }

    /** Marks the article processed: its stored contents are kept. */
    fun update(key: ArticleProcessedEvent) {
        cache[key] = read(key)
    }

    fun invalidate(key: ArticleProcessedEvent) {
        cache.remove(key)
    }

    private fun read(key: ArticleProcessedEvent) = contentTypeHelper.getContents(key.topicKey ?: "", key.articleId ?: "", null)
}
