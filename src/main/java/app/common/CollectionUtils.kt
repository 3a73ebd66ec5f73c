/*
 * Null-safe emptiness checks for any Collection, where a null collection counts as empty.
 */
package app.common

object CollectionUtils {
    fun <T : Collection<*>> isNullOrEmpty(collection: T?): Boolean {
        return collection == null || collection.isEmpty()
    }

    fun <T : Collection<*>> isNotEmpty(collection: T?): Boolean {
        return collection != null && !collection.isEmpty()
    }
}
