/*
 * Writes the top stories article count to the database as a deferred step. The count is read from
 * the callback as soon as updateTopStoriesCount is called, not when the Completable is subscribed.
 * Only a positive count produces a write; zero or a negative count yields an already-complete
 * Completable.
 */
package app.configsync

import android.database.sqlite.SQLiteDatabase
import callback.ZeroArgCallback
import helper.TacoHelper
import io.reactivex.Completable
import timber.log.Timber

class TopStoriesCountUpdater(
    private val tacoHelper: TacoHelper,
    private val getTopStoriesCount: ZeroArgCallback<Long>
) {

    fun updateTopStoriesCount(database: SQLiteDatabase?): Completable {
        val topStoriesArticlesCount = getTopStoriesCount()
        Timber.d("TopStories articles count: $topStoriesArticlesCount")
        return if (topStoriesArticlesCount > 0) {
            createUpdateCompletable(database, topStoriesArticlesCount)
        } else {
            Completable.complete()
        }
    }

    private fun createUpdateCompletable(
        database: SQLiteDatabase?,
        topStoriesArticlesCount: Long
    ): Completable {
        // The helper call itself runs only when the returned Completable is subscribed.
        return Completable.fromAction { updateCount(database, topStoriesArticlesCount) }
    }

    private fun updateCount(database: SQLiteDatabase?, topStoriesArticlesCount: Long) {
        tacoHelper.updateTopStoriesArticlesCount(database, topStoriesArticlesCount)
    }
}
