/*
 * Stores each article response as JSON in one table row per key, using one Moshi adapter, and
 * reads it back into the same type. Each method takes its database from the caller, so opening it
 * and any transaction around these calls are up to the caller.
 */
package cache

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.jaltevio.news.remote.model.ArticleResponseDto
import com.squareup.moshi.Moshi

/** The articles' JSON, kept by key until their content is processed. */
class ArticleContentCache(moshi: Moshi) {
    private val adapter = moshi.adapter(ArticleResponseDto::class.java)

    fun cacheArticle(db: SQLiteDatabase, response: ArticleResponseDto, key: String) {
        // With CONFLICT_REPLACE, a new row that clashes with a stored one on a unique column
        // replaces it instead of failing.
        db.insertWithOnConflict(TABLE, null, contentValuesOf("key" to key, "json" to adapter.toJson(response)), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun contains(db: SQLiteDatabase, key: String): Boolean = DatabaseUtils.queryNumEntries(db, TABLE, "key = ?", arrayOf(key)) > 0

    /** The article cached under [key]; throws [ArticleContentCacheException] when there is none. */
    fun read(db: SQLiteDatabase, key: String): ArticleResponseDto =
        db.rawQuery("SELECT json FROM $TABLE WHERE key = ?", arrayOf(key)).use { c ->
            c.takeIf { it.moveToFirst() }?.let { adapter.fromJson(it.getString(0)) }
        } ?: throw ArticleContentCacheException("No cached article: $key")

    /**
     * Removing a key that is not cached deletes nothing and does not fail.
     */
    fun remove(db: SQLiteDatabase, key: String) {
        db.delete(TABLE, "key = ?", arrayOf(key))
    }

    companion object {
        const val TABLE = "article_cache"
    }
}

class ArticleContentCacheException(message: String) : Exception(message)
