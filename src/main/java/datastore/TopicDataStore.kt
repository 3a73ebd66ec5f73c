package datastore

import java.util.concurrent.ConcurrentHashMap

/** Cached topics by key, dropped when the stored topics change. */
class TopicDataStore {
    private val cache = ConcurrentHashMap<String, Any>()

    fun invalidate() = cache.clear()
}
