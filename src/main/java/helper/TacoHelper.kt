package helper

import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import com.jaltevio.domain.model.Topic
import com.jaltevio.news.remote.model.ConfigResponseDto.GroupInfo.TopicInfo
import database.MirrorDatabaseHelper

/** The topics, their groups' order and the topics followed, in the local database. */
class TacoHelper(private val mirrorDatabaseHelper: MirrorDatabaseHelper) {

    /** Replaces the stored topics with [topics], in their order. */
    fun saveTopics(db: SQLiteDatabase, topics: List<Topic>) {
        db.delete(TOPICS, null, null)
        topics.forEachIndexed { position, topic ->
            db.insertOrThrow(
                TOPICS, null,
                contentValuesOf(
                    "key" to topic.key, "group_key" to topic.groupKey, "name" to topic.name,
                    "url" to topic.url, "premium" to topic.isPremium,
                    "is_default" to topic.isDefault, "position" to position
                )
            )
        }
    }

    /** Replaces the stored group order with [groupKeys]. */
    fun saveTopicGroups(db: SQLiteDatabase, groupKeys: List<String>) {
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
        db.delete(SECONDARY_FOLLOW, null, null)
        db.execSQL(
            "INSERT INTO $SECONDARY_FOLLOW (topic_key) SELECT DISTINCT key FROM $TOPICS WHERE is_default = 1"
        )
    }

    fun updateTopStoriesArticlesCount(db: SQLiteDatabase?, count: Long) {
        db?.insertWithOnConflict(
            PROPERTIES, null, contentValuesOf("name" to TOP_STORIES_COUNT, "value" to count),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    companion object {
        const val TOPICS = "topics"
        const val TOPIC_GROUPS = "topic_groups"
        const val SECONDARY_FOLLOW = "secondary_follow"
        const val PROPERTIES = "properties"
        const val TOP_STORIES_COUNT = "top_stories_count"

        fun createTopic(groupKey: String, topicInfo: TopicInfo): Topic = Topic(
            key = "${groupKey}_${topicInfo.key}",
            groupKey = groupKey,
            name = topicInfo.name,
            url = topicInfo.url,
            isPremium = topicInfo.isPremium,
            isDefault = topicInfo.isDefault
        )
    }
}
