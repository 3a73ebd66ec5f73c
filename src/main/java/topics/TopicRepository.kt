/*
 * Implements the topic repository over a request manager, two data stores, TacoHelper and remote
 * config. Reads come from the data stores as RxJava Singles, and premium topics are dropped unless
 * the subscription flag is on. Selection changes go through TacoHelper, then invalidate the list
 * cache and evict that topic. Refreshes are throttled by refreshInterval: the whole list uses the
 * in-memory lastRefreshTime, and single topics use the request manager's last request time.
 * Background fetches run through launch into one shared DisposableContainer, block on the Single
 * and pass results to requestTopics.
 */
package topics

import com.google.common.util.concurrent.UncheckedExecutionException
import com.jaltevio.domain.model.Author
import com.jaltevio.domain.model.Tag
import com.jaltevio.domain.model.Topic
import config.RemoteConfig
import datastore.TopicDataStore
import datastore.TopicsListDataStore
import entity.TopicDb
import flavor.FlavorConfig
import groups.TopicGroup
import helper.TacoHelper
import io.reactivex.Completable
import io.reactivex.Single
import logging.Logger
import repository.TopicFeed
import requests.TopicRequestManager
import rx.DisposableContainer
import schedulers.SchedulerProvider
import scheduling.launch
import urls.ArticleUrlHelpers
import java.util.NoSuchElementException

class TopicRepository(
    private val topicRequestManager: TopicRequestManager,
    private val topicDataStore: TopicDataStore,
    private val topicsListDataStore: TopicsListDataStore,
    private val tacoHelper: TacoHelper,
    private val schedulerProvider: SchedulerProvider,
    private val flavorConfig: FlavorConfig,
    private val topicFeed: TopicFeed,
    private val remoteConfig: RemoteConfig
) : repository.TopicRepository {

    /**
     * Epoch milliseconds of the last list refresh; starting at 0 makes the first non-forced
     * refresh see the list as expired unless refreshInterval exceeds the current time.
     */
    private var lastRefreshTime: Long = 0
    /**
     * Shared by every launch call in scheduleFetchTopicList and scheduleFetchTopic.
     */
    private val disposables = DisposableContainer()

    override fun getSelectedTopics(): List<Topic> =
        tacoHelper.getSelectedTopics().map { TacoHelper.toTopic(it) }

    /**
     * Loads the GROUPS entry of the list store; the element type comes only from the cast.
     */
    override fun getFollowedTopics(): Single<List<TopicGroup>> =
        topicsListDataStore.load(TopicsListDataStore.GROUPS) as Single<List<TopicGroup>>


    override fun getFollowedTopicsList() = tacoHelper.getFollowedTopics().map { TacoHelper.toTopic(it) }

    override fun getTopic(topicKey: String): Topic {
        return topicDataStore.findTopic(topicKey)
    }

    /**
     * filterTopics runs on the emitted list, so premium topics appear only while
     * enable_subscription is enabled.
     */
    override fun observeTopics(): Single<List<Topic>> =
        (topicsListDataStore.load(TopicsListDataStore.TOPICS) as Single<List<Topic>>)
            .map(this::filterTopics)

    override fun observeTopic(topicKey: String): Single<Topic> =
        topicDataStore.getTopic(topicKey)

    override fun observeSyncTime(): Single<Long> =
        tacoHelper.observeSyncTime()

    override fun getLastSyncTime(): Single<Long> =
        tacoHelper.getLastSyncTime()

    override fun getTagTopicKey(tagId: Int) = TacoHelper.encodeTagTopicKey(tagId)

    // Drops the 9-character prefix of an author topic key.
    override fun getAuthorIdForTopic(authorTopicKey: String): String = authorTopicKey.substring(9)

    override fun getTopicKey(tag: Tag): String = TacoHelper.encodeTagTopicKey(tag.id)

    override fun isTopicSelected(topicKey: String): Boolean =
        topicRequestManager.isTopicSelected(topicKey)

    /**
     * Following schedules a fetch at once; otherwise a fetch runs only when the topic's last
     * request is older than refreshInterval.
     */
    override fun setTopicFollowed(topicKey: String, isSelected: Boolean) {
        if (isSelected) {
            scheduleFetchTopic(topicKey)
        } else {
            refreshTopicIfStale(topicKey)
        }
    }

    /**
     * Nothing happens until subscription; then the selection is stored before both caches are
     * cleared, so later reads reload the new state.
     */
    override fun setTopicSelected(topicKey: String, isSelected: Boolean): Completable =
        Completable.fromAction {
            tacoHelper.setTopicSelected(topicKey, isSelected)
            invalidateTopicList()
            evictTopic(topicKey)
        }


    /**
     * Tag-topic URL errors fail the Completable; errors reading the current selection become false
     * in isTagTopicSelected.
     */
    override fun followTag(tag: Tag): Completable =
        buildTagTopic(tag)
            .flatMapCompletable(this::saveTopic)

    /**
     * The author TopicDb is built first, then saved and given its selection in
     * updateAuthorTopicDb.
     */
    override fun setAuthorFollowed(author: Author, isSelected: Boolean): Completable =
        buildAuthorTopicDb(author)
            .flatMapCompletable {
                updateAuthorTopicDb(this, isSelected, it)
            }

    private fun buildAuthorTopicDb(author: Author): Single<TopicDb> =
        topicFeed.getListApiUrl()
            .map { listApiUrl -> buildAuthorUrl(listApiUrl, flavorConfig, author) }
            .map { feedApiUrl -> createAuthorTopicDb(author, feedApiUrl) }

    /**
     * The save and the selection change are passed together to mergeArray; setTopicSelected does no work
     * until subscribed, because it is built with fromAction.
     */
    private fun updateAuthorTopicDb(topicRepository: TopicRepository, isSelected: Boolean, topicDb: TopicDb) = Completable.mergeArray(
        saveTopicCompletable(topicDb),
        topicRepository.setTopicSelected(topicDb.key, isSelected)
    )

    /**
     * A null author.id throws here and in buildAuthorUrl; inside map the exception becomes an
     * error of the Single rather than escaping to the caller.
     */
    private fun createAuthorTopicDb(author: Author, feedApiUrl: String) =
        TacoHelper.createAuthorTopicDb(author.id!!, author.name, feedApiUrl, author.imageUrl)


    private fun buildAuthorUrl(listApiUrl: String, flavorConfig: FlavorConfig, author: Author) =
        ArticleUrlHelpers.buildAuthorFeedUrl(
            listApiUrl,
            flavorConfig.getPlatform(),
            flavorConfig.getVersion().toString(),
            author.id!!
        )

    /**
     * zip emits only when both sources succeed, so a failed URL fails the whole build.
     */
    private fun buildTagTopic(tag: Tag) =
        Single.zip(
            getTagTopicUrl(tag),
            isTagTopicSelected(tag),
            { feed: String, isFollowing: Boolean ->
                TacoHelper.createTagTopicDb(
                    tag,
                    feed,
                    isFollowing
                )
            }
        )


    /**
     * Example: with enable_subscription off, [free A, premium B] becomes [A]; with it on, both
     * stay.
     */
    private fun filterTopics(topicsList: List<Topic>): List<Topic> {
        val listTopics = topicsList.filter { !it.isPremium || isSubscriptionTopic(it) }
        return listTopics
    }

    private fun getTagTopicUrl(tag: Tag): Single<String> =
        topicFeed.getListApiUrl()
            .map { buildTagTopicUrl(this, tag, it) }

    private fun buildTagTopicUrl(topicRepository: TopicRepository, tag: Tag, listApiUrl: String) =
        topicRepository.tacoHelper.buildTagTopicUrl(
            listApiUrl,
            topicRepository.flavorConfig.getPlatform(),
            topicRepository.flavorConfig.getVersion().toString(),
            tag.id.toString()
        )

    /**
     * Example: last request at 1,000 ms and now at 1,001 + refreshInterval gives stale; a
     * difference exactly equal to refreshInterval is not stale.
     */
    override fun isStale(topicKey: String): Boolean {
        val lastRequestTime = topicRequestManager.getLastRequestTime(topicKey)
        return System.currentTimeMillis() - lastRequestTime > repository.TopicRepository.refreshInterval()
    }

    /**
     * Same rule as isStale, measured from lastRefreshTime for the whole list.
     */
    private fun isListExpired() =
        System.currentTimeMillis() - lastRefreshTime > repository.TopicRepository.refreshInterval()

    /**
     * Any failure to read the tag topic is logged and turned into false, so a tag unknown to the
     * store is built as not selected.
     */
    private fun isTagTopicSelected(tag: Tag): Single<Boolean> =
        observeTopic(TacoHelper.encodeTagTopicKey(tag.id))
            .map { isTopicSelected(it) }
            .doOnError(this::logError)
            .onErrorReturn(this::falseOnError)

    /**
     * A forced call always refreshes; otherwise only once refreshInterval has passed since the
     * last refresh.
     */
    override fun refreshSelectedTopics(isForced: Boolean) {
        if (isForced) {
            markRefreshed()
        } else {
            if (isListExpired()) {
                markRefreshed()
            }
        }
    }

    /**
     * The timestamp is set before the fetch runs, so a fetch that fails still holds off the next
     * non-forced refresh for a full interval.
     */
    private fun markRefreshed() {
        lastRefreshTime = System.currentTimeMillis()
        scheduleFetchTopicList()
    }


    private fun refreshTopicIfStale(topicKey: String) {
        if (isStale(topicKey)) {
            scheduleFetchTopic(topicKey)
        }
    }

    /**
     * Wraps fetchTopicList in launch with the shared container and scheduler provider.
     */
    private fun scheduleFetchTopicList() =
        launch(disposables, schedulerProvider) {
            fetchTopicList()
        }

    private fun scheduleFetchTopic(topicKey: String) =
        launch(disposables, schedulerProvider) {
            fetchTopic(topicKey)
        }

    /**
     * Blocks until the filtered list arrives, then hands it to requestTopics.
     * UncheckedExecutionException and NoSuchElementException are logged and dropped; other
     * exceptions propagate out of the launched block.
     */
    private fun fetchTopicList() {
        try {
            val topic = observeTopics().blockingGet()
            topic?.let { saveTopicList(it) }
        } catch (e: UncheckedExecutionException) {
            Logger.d(e)
        } catch (e: NoSuchElementException) {
            Logger.d(e)
        }
    }

    /**
     * Same flow as fetchTopicList for one key, sending a one-element list to requestTopics.
     */
    private fun fetchTopic(topicKey: String) {
        try {
            val topic = observeTopic(topicKey = topicKey).blockingGet()
            topic?.let { saveTopicList(listOf(it)) }
        } catch (e: UncheckedExecutionException) {
            Logger.d(e)
        } catch (e: NoSuchElementException) {
            Logger.d(e)
        }
    }

    private fun falseOnError(error: Throwable) = false

    private fun logError(throwable: Throwable) = Logger.d(throwable)

    private fun isTopicSelected(topic: Topic) = topic.isSelected

    private fun saveTopic(topicDb: TopicDb) =
        saveTopicCompletable(topicDb)

    private fun saveTopicCompletable(topicDb: TopicDb): Completable {
        return Completable.fromAction {
            tacoHelper.saveTopic(topicDb)
        }
    }

    /**
     * True only when remote config enables enable_subscription and the topic is premium.
     */
    private fun isSubscriptionTopic(topic: Topic) =
        remoteConfig.isEnabled("enable_subscription") && topic.isPremium

    /**
     * Public along with invalidateTopicList; setTopicSelected calls both after each selection
     * change.
     */
    fun evictTopic(topicKey: String) {
        topicDataStore.evict(topicKey)
    }

    fun invalidateTopicList() = topicsListDataStore.invalidate()
    /**
     * Both fetch paths end here, passing the loaded topics to the request manager.
     */
    private fun saveTopicList(topics: List<Topic>) = topicRequestManager.requestTopics(topics)

}
