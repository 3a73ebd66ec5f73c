/*
 * Keeps topics, the order of their groups, followed topics and a few times and counts in SQLite.
 * Config sync runs saveTopics, saveTopicGroups and resetSecondaryFollowTopics on a database the
 * caller supplies, while single-topic changes use the helper's own writable database. Following
 * lives in the separate secondary_follow table, so reads left-join it to set each TopicDb's
 * isSelected. Tag and author topics survive config refreshes.
 */
package helper

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.jaltevio.domain.model.Tag
import com.jaltevio.domain.model.Topic
import com.jaltevio.domain.model.TopicAds
import com.jaltevio.news.remote.model.ConfigResponseDto.GroupInfo.TopicInfo
import database.MirrorDatabaseHelper
import entity.TopicDb
import io.reactivex.Single

/** The topics, their groups' order and the topics followed, in the local database. */
class TacoHelper(private val mirrorDatabaseHelper: MirrorDatabaseHelper) {

    /** Replaces the stored config topics with [topics], in their order; tag and author topics stay. */
    fun saveTopics(db: SQLiteDatabase, topics: List<Topic>) {
        // Tag and author rows are kept, so followed tags and authors outlive a config refresh;
        // every other row is replaced below.
        db.delete(TOPICS, "group_key NOT IN (?, ?)", arrayOf(TAG_GROUP, AUTHOR_GROUP))
        // This is the time observeSyncTime reports.
        setTime(db, TOPICS_SYNC_TIME, System.currentTimeMillis())
        // Position is the index in the list, so config topics sort from 0 in the order given.
        topics.forEachIndexed { position, topic ->
            db.insertOrThrow(
                TOPICS, null,
                contentValuesOf(
                    "key" to topic.key, "group_key" to topic.groupKey, "name" to topic.name,
                    "url" to topic.url, "premium" to topic.isPremium,
                    "is_default" to topic.isDefault, "position" to position, "ad_unit_id" to topic.ads?.unitId
                )
            )
        }
    }

    /** Replaces the stored group order with [groupKeys]. */
    fun saveTopicGroups(db: SQLiteDatabase, groupKeys: List<String>) {
        // Clearing first means a group left out of groupKeys loses its row, and positions restart
        // at 0.
        db.delete(TOPIC_GROUPS, null, null)
        groupKeys.forEachIndexed { position, key ->
            db.insertOrThrow(TOPIC_GROUPS, null, contentValuesOf("key" to key, "position" to position))
        }
    }

    /** The followed topics that are still stored. */
    fun getSecondaryFollowTopicKeys(): List<String> =
        mirrorDatabaseHelper.readableDatabase.rawQuery(
            "SELECT DISTINCT f.topic_key FROM $SECONDARY_FOLLOW f JOIN $TOPICS t ON t.key = f.topic_key",
            null
        ).use { cursor -> List(cursor.count) { cursor.moveToNext(); cursor.getString(0) } }

    /** Follows the default topics again, and only those. */
    fun resetSecondaryFollowTopics(db: SQLiteDatabase) {
        // Every follow is deleted, tag and author follows included; then each topic with
        // is_default = 1 is followed.
        db.delete(SECONDARY_FOLLOW, null, null)
        db.execSQL(
            "INSERT INTO $SECONDARY_FOLLOW (topic_key) SELECT DISTINCT key FROM $TOPICS WHERE is_default = 1"
        )
    }

    /**
     * A null database writes nothing; otherwise the count is stored under top_stories_count,
     * replacing on conflict.
     */
    fun updateTopStoriesArticlesCount(db: SQLiteDatabase?, count: Long) {
        db?.insertWithOnConflict(
            PROPERTIES, null, contentValuesOf("name" to TOP_STORIES_COUNT, "value" to count),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /** The followed topics, in their order. */
    fun getSelectedTopics(): List<TopicDb> = queryTopics("WHERE f.topic_key IS NOT NULL")

    /** The followed tag and author topics. */
    fun getFollowedTopics(): List<TopicDb> =
        queryTopics("WHERE f.topic_key IS NOT NULL AND t.group_key IN (?, ?)", TAG_GROUP, AUTHOR_GROUP)

    /**
     * Unfollowed topics are found too, because of the left join in queryTopics.
     */
    fun getTopic(topicKey: String): TopicDb? = queryTopics("WHERE t.key = ?", topicKey).firstOrNull()

    fun setTopicSelected(topicKey: String, isSelected: Boolean) {
        val db = mirrorDatabaseHelper.writableDatabase
        if (isSelected) {
            // CONFLICT_IGNORE turns an insert that breaks a constraint into a silent no-op, so
            // following an already followed topic does not throw.
            db.insertWithOnConflict(SECONDARY_FOLLOW, null, contentValuesOf("topic_key" to topicKey), SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            // Removes every follow row for the key.
            db.delete(SECONDARY_FOLLOW, "topic_key = ?", arrayOf(topicKey))
        }
    }

    /** Stores (or replaces) one topic row, after the others; whether it is followed is left alone. */
    fun saveTopic(topicDb: TopicDb) {
        val db = mirrorDatabaseHelper.writableDatabase
        // Deleting first lets the row be re-added at the end: with five other rows the new one
        // gets position 5, so a replaced topic moves last.
        db.delete(TOPICS, "key = ?", arrayOf(topicDb.key))
        db.insertOrThrow(
            TOPICS, null,
            contentValuesOf(
                "key" to topicDb.key, "group_key" to topicDb.groupKey, "name" to topicDb.name, "url" to topicDb.url,
                "premium" to topicDb.isPremium, "is_default" to topicDb.isDefault,
                "position" to DatabaseUtils.queryNumEntries(db, TOPICS), "image_url" to topicDb.imageUrl
            )
        )
    }

    /**
     * Example: base "base/", platform android, version 1 and tag 42 give
     * base/tags/42?platform=android&version=1, so listApiUrl needs its trailing slash.
     */
    fun buildTagTopicUrl(listApiUrl: String, platform: String, version: String, tagId: String) =
        "${listApiUrl}tags/$tagId?platform=$platform&version=$version"

    /** When the config's topics were last saved; 0 when never. */
    fun observeSyncTime(): Single<Long> = Single.fromCallable { getTime(TOPICS_SYNC_TIME) }

    /** When topic feeds were last requested; 0 when never. */
    fun getLastSyncTime(): Single<Long> = Single.fromCallable { getTime(TOPICS_REQUEST_TIME) }

    fun setLastSyncTime(time: Long) = setTime(mirrorDatabaseHelper.writableDatabase, TOPICS_REQUEST_TIME, time)

    private fun setTime(db: SQLiteDatabase, name: String, time: Long) {
        db.insertWithOnConflict(PROPERTIES, null, contentValuesOf("name" to name, "value" to time), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * MAX folds the rows to one value, and COALESCE turns no row into 0.
     */
    private fun getTime(name: String): Long = DatabaseUtils.longForQuery(
        mirrorDatabaseHelper.readableDatabase, "SELECT COALESCE(MAX(value), 0) FROM $PROPERTIES WHERE name = ?", arrayOf(name)
    )

    /**
     * The left join keeps unfollowed topics with a null f.topic_key, which becomes isSelected
     * false; the callers' where clauses filter on it.
     */
    private fun queryTopics(where: String, vararg args: String): List<TopicDb> = mirrorDatabaseHelper.readableDatabase.rawQuery(
        "SELECT t.key, t.group_key, t.name, t.url, t.premium, t.is_default, f.topic_key IS NOT NULL, t.image_url, t.ad_unit_id " +
            "FROM $TOPICS t LEFT JOIN $SECONDARY_FOLLOW f ON f.topic_key = t.key $where ORDER BY t.position",
        args
    ).use { c ->
        List(c.count) {
            c.moveToNext()
            // Columns map to TopicDb by position; a null name or url becomes an empty string.
            TopicDb(c.getString(0), c.getString(1), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getInt(4) == 1,
                c.getInt(5) == 1, c.getInt(6) == 1, c.getString(7), c.getString(8))
        }
    }

    companion object {
        const val TOPICS = "topics"
        const val TOPIC_GROUPS = "topic_groups"
        const val SECONDARY_FOLLOW = "secondary_follow"
        const val PROPERTIES = "properties"
        const val TOP_STORIES_COUNT = "top_stories_count"
        const val TOPICS_SYNC_TIME = "topics_sync_time"
        const val TOPICS_REQUEST_TIME = "topics_request_time"

        /** The groups of followed tags ("tag_<id>") and authors ("reporter_<id>"). */
        const val TAG_GROUP = "tag"
        const val AUTHOR_GROUP = "reporter"

        /**
         * encodeTagTopicKey(42) gives tag_42.
         */
        fun encodeTagTopicKey(tagId: Int) = "${TAG_GROUP}_$tagId"

        fun createTagTopicDb(tag: Tag, feedUrl: String, isFollowing: Boolean) =
            TopicDb(encodeTagTopicKey(tag.id), TAG_GROUP, tag.name, feedUrl, isSelected = isFollowing)

        /**
         * Author keys follow the same pattern, for example reporter_17; isSelected stays false.
         */
        fun createAuthorTopicDb(authorId: String, name: String, feedUrl: String, imageUrl: String) =
            TopicDb("${AUTHOR_GROUP}_$authorId", AUTHOR_GROUP, name, feedUrl, imageUrl = imageUrl)

        /**
         * A null ad unit id gives no TopicAds.
         */
        fun toTopic(topicDb: TopicDb) = with(topicDb) { Topic(key, groupKey, name, url, isPremium, isDefault, isSelected, adUnitId?.let(::TopicAds)) }

        /**
         * The key is prefixed by its group: group news and topic world give news_world.
         */
        fun createTopic(groupKey: String, topicInfo: TopicInfo): Topic = Topic(
            key = "${groupKey}_${topicInfo.key}",
            groupKey = groupKey,
            name = topicInfo.name,
            url = topicInfo.url,
            isPremium = topicInfo.isPremium,
            isDefault = topicInfo.isDefault,
            ads = topicInfo.adUnitId?.let(::TopicAds)
        )
    }
}
