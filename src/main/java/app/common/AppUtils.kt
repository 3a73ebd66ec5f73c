/*
 * Stateless helpers for word capitalization, filling in map defaults, UUIDs, null-tolerant Cursor
 * and Closeable handling, unit conversion, slugs and timing logs. The unit conversions read
 * Resources.getSystem(), so they use the system display metrics rather than those of any app
 * Context.
 */
package app.common

import android.content.res.Resources
import android.database.Cursor
import androidx.annotation.DimenRes
import androidx.annotation.VisibleForTesting
import java.io.Closeable
import java.io.IOException
import java.util.Locale
import java.util.UUID
import timber.log.Timber

object AppUtils {

    fun String.capitalizeWords(): String {
        return split(" ").joinToString(separator = " ") { string ->
            var lowerCased = string.lowercase(Locale.UK)
            if (lowerCased.isNotEmpty()) {
                val first = lowerCased[0]
                lowerCased = "${if (first.isLowerCase()) first.titlecase(Locale.UK) else first.toString()}${lowerCased.substring(1)}"
            }
            lowerCased
        }
    }

    fun <K, V> getOrPut(map: MutableMap<K, V>, key: K, defaultValue: V): V {
        // A key mapped to null is treated the same as a missing key and gets overwritten with the
        // default.
        val value = map.get(key)
        return if (value == null) {
            // Throws NullPointerException when defaultValue is null and no value is stored.
            map.put(key, defaultValue!!)
            defaultValue
        } else {
            value
        }
    }

    fun generateUuid(): String = UUID.randomUUID().toString()

    fun hasRows(cursor: Cursor?) = cursor != null && cursor.count > 0

    fun moveToFirstRow(cursor: Cursor?) = cursor?.moveToFirst() == true

    fun closeCursor(cursor: Cursor?) {
        cursor?.close()
    }

    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ioe: IOException) {
            // ignore
        }
    }

    /**
     * Converts dp value to px value
     */
    fun dpToPx(dpValue: Int): Float =
        dpValue * Resources.getSystem().displayMetrics.density

    /**
     * Converts px value to sp value
     */

    private fun pxToSp(pxValue: Int): Float {
        // scaledDensity includes the user's font scale; for example, 30 px at a scale of 2.0 gives
        // 15 sp.
        val scaleFactor = Resources.getSystem().displayMetrics.scaledDensity
        return pxValue / scaleFactor
    }

    /**
     * Converts sp value to px value
     */

    fun spToPx(spValue: Float): Float {
        // Returns early only for exactly zero; every other value is multiplied.
        if(spValue == 0.0f) return 0.0f
        val scaleFactor = Resources.getSystem().displayMetrics.scaledDensity
        return spValue * scaleFactor
    }

    /**
     * getDimensionPixelSize rounds the dimension to whole pixels before it is converted to sp.
     */
    fun getDimenSp(resources: Resources, @DimenRes dimenResId: Int): Float =
        pxToSp(resources.getDimensionPixelSize(dimenResId))

    /**
     * AppUtils.toSlug("Turkish, English") -> "Turkish,English"
     */
    fun toSlug(value: String?): String = if (value == null || value.isEmpty()) {
        ""
    } else normalizeCommaSpacing(value).replace("[[^A-Za-z0-9]+&&[^,]]".toRegex(), "-")

    /**
     * startTime must come from System.currentTimeMillis for the logged difference to be
     * meaningful.
     */
    fun logElapsed(startTime: Long, msg: String) {
        Timber.d("METRICS: %s (%sms)", msg, System.currentTimeMillis() - startTime)
    }

    /**
     * Removes only a single space after each comma, so "a,  b" becomes "a, b".
     */
    @VisibleForTesting
    fun normalizeCommaSpacing(value: String): String = value.replace(", ", ",")
}
