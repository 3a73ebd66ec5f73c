/*
 * Maps string keys to values stamped with the clock time at put. get removes an entry and returns
 * null once it is older than expirationMillis, which is 30 minutes by default. Expiry is checked
 * only in get, so containsKey still returns true for stale keys.
 */
package app.common

class ExpiringCache<T>(
    private val clock: Clock = Clock.SystemClock(),
    private val expirationMillis: Long = DEFAULT_CACHE_EXPIRATION_MILLIS) {

    private val entries = mutableMapOf<String, CacheEntry<T>>()

    fun get(key: String): T? {
        val entry: CacheEntry<T> = entries[key] ?: return null
        return if (entry.isEntryExpired()) {
            entries.remove(key)
            null
        } else {
            entry.content
        }
    }

    private fun isExpired(expirationMillis: Long, entry: CacheEntry<T>): Boolean {
        // The comparison is strict: with the default expiry, an entry put at 0 is still returned
        // at 1800000 and expired at 1800001.
        return clock.get() - entry.contentTimestamp > expirationMillis
    }

    fun containsKey(key: String): Boolean = entries.containsKey(key)

    fun CacheEntry<T>.isEntryExpired() = isExpired(expirationMillis, this)

    fun put(key: String, content: T) {
        // Putting to an existing key replaces it and restarts its expiry time.
        entries[key] = CacheEntry(
            clock.get(),
            content
        )
    }

    data class CacheEntry<T>(val contentTimestamp: Long, val content: T)

    companion object {

        private const val DEFAULT_CACHE_EXPIRATION_MILLIS = 30L * 60L * 1000L // 30 minutes
    }

}
