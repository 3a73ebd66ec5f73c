/*
 * Applies a fetched configuration by running the icon/URL, onboarding and topic processors one
 * after another inside one SQLite transaction on the shared writable database. Subscribing begins
 * the transaction. Completion marks it successful and ends it, while an error ends it unmarked, so
 * its database writes are discarded.
 */
package app.configsync

import android.database.sqlite.SQLiteDatabase
import com.jaltevio.news.remote.model.ConfigResponseDto
import database.MirrorDatabaseHelper
import io.reactivex.Completable
import timber.log.Timber

class ConfigSyncCoordinator(
    private val mirrorDatabaseHelper: MirrorDatabaseHelper,
    private val iconsAndUrlsProcessor: IconsAndUrlsProcessor,
    private val onBoardingProcessor: OnboardingProcessor,
    private val topicsProcessor: TopicsProcessor,
) {
    fun sync(configResponseDto: ConfigResponseDto?): Completable {
        val writableDatabase = mirrorDatabaseHelper.writableDatabase
        return Completable.concatArray(
            iconsAndUrlsProcessor.updateIconsAndUrls(configResponseDto!!),
            onBoardingProcessor.updateOnBoarding(writableDatabase, configResponseDto),
            topicsProcessor.syncTopics(writableDatabase, configResponseDto)
        )
            .doOnSubscribe { startTransaction(writableDatabase) }
            .doOnError { throwable -> rollbackTransaction(writableDatabase, throwable) }
            .doOnComplete { commitTransaction(writableDatabase) }
    }

    private fun startTransaction(database: SQLiteDatabase) {
        database.beginTransaction()
    }

    private fun rollbackTransaction(database: SQLiteDatabase, throwable: Throwable) {
        Timber.d(throwable)
        // Ending the transaction without setTransactionSuccessful rolls back every write made
        // since beginTransaction.
        database.endTransaction()
    }

    private fun commitTransaction(database: SQLiteDatabase) {
        database.setTransactionSuccessful()
        database.endTransaction()
    }
}
