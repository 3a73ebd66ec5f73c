/*
 * Rebuilds the stored onboarding pages from the config's topic groups. On subscription all
 * existing pages are cleared first. Then one page is saved per group, flagged enabled only when
 * none of its topics is disabled. After every group has been saved, the topics list and topic data
 * stores are invalidated; an error part way through skips that invalidation.
 */
package app.configsync

import android.database.sqlite.SQLiteDatabase
import com.jaltevio.news.remote.model.ConfigResponseDto
import com.jaltevio.news.remote.model.ConfigResponseDto.GroupInfo
import com.jaltevio.news.remote.model.ConfigResponseDto.GroupInfo.TopicInfo
import datastore.TopicDataStore
import datastore.TopicsListDataStore
import helper.OnboardingHelper
import io.reactivex.Completable
import io.reactivex.Observable

class OnboardingProcessor(
    private val onboardingHelper: OnboardingHelper,
    private val topicsListDataStore: TopicsListDataStore,
    private val topicDataStore: TopicDataStore
) {

    /**
     * The fromAction sources finish synchronously on subscription, so groups are saved in list
     * order on the subscribing thread. An empty group list just clears the pages and invalidates
     * the stores.
     */
    fun updateOnBoarding(db: SQLiteDatabase, configResponseDto: ConfigResponseDto): Completable =
        Observable.fromIterable(configResponseDto.topicGroups)
            .flatMapCompletable { groupInfo -> saveGroupCompletable(db, groupInfo) }
            .doOnSubscribe { clearOnBoardingPages(db) }
            .doOnComplete(::invalidateCaches)

    private fun saveGroupCompletable(
        database: SQLiteDatabase,
        groupInfo: GroupInfo
    ): Completable = Completable.fromAction { saveOnBoardingPage(database, groupInfo) }

    private fun saveOnBoardingPage(database: SQLiteDatabase, groupInfo: GroupInfo) {
        onboardingHelper.saveOnboardingPage(database, groupInfo, groupInfo.isGroupEnabled)
    }

    private fun clearOnBoardingPages(database: SQLiteDatabase) {
        onboardingHelper.clearOnboardingPages(database)
    }

    private val GroupInfo.isGroupEnabled: Boolean
        get() = topics.areAllTopicsEnabled

    private val List<TopicInfo>.areAllTopicsEnabled: Boolean
        get() = all { !it.isDisabled }

    private fun invalidateCaches() {
        topicsListDataStore.invalidate()
        topicDataStore.invalidate()
    }
}
