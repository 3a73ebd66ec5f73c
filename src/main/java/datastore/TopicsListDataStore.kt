package datastore

import java.util.concurrent.ConcurrentHashMap

/** Cached topic lists, dropped when the stored topics change. */
class TopicsListDataStore {
    private val cache = ConcurrentHashMap<Int, Any>()

    fun invalidate() = cache.clear()
}
