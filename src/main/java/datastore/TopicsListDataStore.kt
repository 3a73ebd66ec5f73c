/*
 * Builds the followed-topic list, flat or grouped, once per type and serves it from memory until
 * invalidate clears every entry.
 */
package datastore

import groups.TopicGroup
import helper.TacoHelper
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/** Cached topic lists, dropped when the stored topics change: [TOPICS] the followed topics, [GROUPS] the same as groups. */
class TopicsListDataStore(private val tacoHelper: TacoHelper) {
    private val cache = ConcurrentHashMap<Int, List<Any>>()

    fun load(type: Int): Single<List<Any>> = Single.fromCallable { cache.getOrPut(type) { read(type) } }

    fun invalidate() = cache.clear()

    private fun read(type: Int): List<Any> {
        val topics = tacoHelper.getSelectedTopics().map(TacoHelper::toTopic)
        return when (type) {
            TOPICS -> topics
            // groupBy keeps groups in first-seen order and topics in their order: topics a(news),
            // b(sport), c(news) give [news: a, c] and [sport: b].
            GROUPS -> topics.groupBy { it.groupKey }.map { (key, groupTopics) -> TopicGroup(key, groupTopics) }
            else -> throw IllegalArgumentException("no topic list $type")
        }
    }

    companion object {
        const val TOPICS = 1
        const val GROUPS = 2
    }
}
