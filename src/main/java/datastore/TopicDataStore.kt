package datastore

import com.jaltevio.domain.model.Topic
import helper.TacoHelper
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/** Cached topics by key, dropped when the stored topics change. */
class TopicDataStore(private val tacoHelper: TacoHelper) {
    private val cache = ConcurrentHashMap<String, Topic>()

    /** The stored topic; NoSuchElementException when there is none. */
    fun findTopic(topicKey: String): Topic = cache.getOrPut(topicKey) {
        tacoHelper.getTopic(topicKey)?.let(TacoHelper::toTopic) ?: throw NoSuchElementException("no topic $topicKey")
    }

    fun getTopic(topicKey: String): Single<Topic> = Single.fromCallable { findTopic(topicKey) }

    fun evict(topicKey: String) {
        cache.remove(topicKey)
    }

    fun invalidate() = cache.clear()
}
