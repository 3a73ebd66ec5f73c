/*
 * Saves the config's topics, group order and related follow state as four steps run in sequence on
 * one database handle. Topics are gathered from every group, with podcast topics dropped when the
 * flavor disables podcasts, then rearranged to follow topicsOrder before saving. The distinct
 * group keys from topicsOrder, in first-seen order, are stored as the group list. Secondary follow
 * topics are reset only when none are stored, and the top stories count update runs last.
 */
package app.configsync

import android.database.sqlite.SQLiteDatabase
import app.common.CollectionUtils
import com.jaltevio.news.remote.model.ConfigResponseDto
import com.jaltevio.news.remote.model.ConfigResponseDto.GroupInfo
import flavor.FlavorConfig
import helper.TacoHelper
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import com.jaltevio.domain.model.Topic
import timber.log.Timber

class TopicsProcessor(
    private val tacoHelper: TacoHelper,
    private val flavorConfig: FlavorConfig,
    private val topStoriesArticlesCountUpdater: TopStoriesCountUpdater
) {

    fun syncTopics(db: SQLiteDatabase, configResponseDto: ConfigResponseDto): Completable {
        return Completable.concatArray(
            createSaveTopicsCompletable(db, configResponseDto),
            createTopicsOrderCompletable(db, configResponseDto),
            createResetSecondaryFollowCompletable(db),
            createStoriesCountUpdate(db)
        )
    }

    private fun createSaveTopicsCompletable(
        database: SQLiteDatabase,
        configResponseDto: ConfigResponseDto
    ): Completable {
        return Completable.fromAction { saveTopicsList(configResponseDto, database) }
    }

    private fun saveTopicsList(configResponseDto: ConfigResponseDto, database: SQLiteDatabase) {
        val topics = getTopics(configResponseDto)
        tacoHelper.saveTopics(database, topics)
    }

    fun getTopics(configResponseDto: ConfigResponseDto): List<Topic> {
        // Runs synchronously and returns through blockingGet. The group-by-group order collected
        // here is replaced by the order from topicsOrder.
        return Observable.fromIterable(configResponseDto.topicGroups)
            .flatMap(::fetchGroupTopics)
            .toList()
            .map { topics -> sortTopicsByOrder(configResponseDto, topics) }
            .blockingGet()
    }

    private fun sortTopicsByOrder(
        configResponseDto: ConfigResponseDto,
        unorderedTopics: List<Topic>
    ): List<Topic> {
        val orderedTopics = orderTopics(
            orderedTopics = configResponseDto.topicsOrder,
            unorderedTopics = unorderedTopics
        )
        return orderedTopics
    }

    private fun fetchGroupTopics(groupInfo: GroupInfo): Observable<Topic> {
        return Observable.fromIterable(groupInfo.topics)
            .filter(::filterTopic)
            .map { topicInfo -> toTopicModel(groupInfo, topicInfo) }
    }

    private fun arePodcastsEnabled(): Boolean {
        return flavorConfig.isPodcastsEnabled()
    }

    private fun isPodcastTopic(topic: GroupInfo.TopicInfo): Boolean {
        // Only the key suffix is checked, so "daily_podcast" counts as a podcast topic while
        // "podcasts" does not.
        return topic.key.endsWith("_podcast")
    }

    private fun filterTopic(topic: GroupInfo.TopicInfo): Boolean {
        if (!arePodcastsEnabled() && isPodcastTopic(topic)) {
            Timber.w("Podcasts disabled, ignoring topic: ${topic.key}")
            return false
        }
        return true
    }

    private fun toTopicModel(groupInfo: GroupInfo, topicInfo: GroupInfo.TopicInfo): Topic {
        return TacoHelper.createTopic(groupInfo.key, topicInfo)
    }

    private fun createTopicsOrderCompletable(
        database: SQLiteDatabase,
        configResponseDto: ConfigResponseDto
    ): Completable {
        return Completable.fromAction { saveTopicsOrder(configResponseDto, database) }
    }

    private fun saveTopicsOrder(configResponseDto: ConfigResponseDto, database: SQLiteDatabase) {
        val topicGroupKeyList = getDistinctGroupKeys(configResponseDto.topicsOrder)
        tacoHelper.saveTopicGroups(database, topicGroupKeyList)
    }

    /**
     * distinct keeps the first occurrence of each key, so an order of (world,a), (sport,b),
     * (world,c) gives [world, sport].
     */
    fun getDistinctGroupKeys(topics: List<ConfigResponseDto.TopicId>): List<String> {
        return Observable.fromIterable(topics)
            .map { topicId -> topicId.topicGroupKey }
            .distinct()
            .toList()
            .blockingGet()
    }

    private fun createResetSecondaryFollowCompletable(database: SQLiteDatabase): Completable {
        return Completable.fromAction { resetSecondaryFollowTopicsIfNone(database) }
    }

    private fun resetSecondaryFollowTopicsIfNone(database: SQLiteDatabase) {
        val secondaryFollowTopicKeys = tacoHelper.getSecondaryFollowTopicKeys()
        // The reset happens only when the stored key list is null or empty; an existing selection
        // is left unchanged.
        if (CollectionUtils.isNullOrEmpty(secondaryFollowTopicKeys)) {
            tacoHelper.resetSecondaryFollowTopics(database)
        }
    }

    private fun createStoriesCountUpdate(database: SQLiteDatabase): CompletableSource {
        // This is called while syncTopics builds its chain, so the count callback is read before
        // the earlier steps have run.
        return topStoriesArticlesCountUpdater.updateTopStoriesCount(database)
    }

    /**
     * For duplicate keys among the fetched topics, associateBy keeps the last one, and a key
     * repeated in topicsOrder appears twice in the result.
     */
    private fun orderTopics(
        orderedTopics: List<ConfigResponseDto.TopicId>,
        unorderedTopics: List<Topic>
    ): List<Topic> {
        // Topics are keyed as "<groupKey>_<topicKey>"
        val unorderedTopicsMap = unorderedTopics.associateBy { it.key }
        // The output follows topicsOrder. An entry with no matching fetched topic is dropped, and
        // a fetched topic missing from topicsOrder is left out; e.g. an order of (g,b), (g,a) with
        // topics g_a and g_b yields [g_b, g_a].
        val orderedSavedTopics = orderedTopics.mapNotNull { topic ->
            unorderedTopicsMap["${topic.topicGroupKey}_${topic.topicKey}"]
        }
        return orderedSavedTopics
    }
}
