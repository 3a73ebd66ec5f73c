/*
 * Declares the topic operations: plain getters that return at once, Single reads, and Completable
 * writes for following topics, tags and authors. Staleness is judged against the shared
 * refreshInterval.
 */
package repository

import com.jaltevio.domain.model.Author
import com.jaltevio.domain.model.Tag
import com.jaltevio.domain.model.Topic
import groups.TopicGroup
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/** The topics: stored, selected (followed) and fetched. Implemented by topics.TopicRepository. */
interface TopicRepository {
    fun getSelectedTopics(): List<Topic>
    fun getFollowedTopics(): Single<List<TopicGroup>>
    fun getFollowedTopicsList(): List<Topic>
    fun getTopic(topicKey: String): Topic
    fun observeTopics(): Single<List<Topic>>
    fun observeTopic(topicKey: String): Single<Topic>
    fun observeSyncTime(): Single<Long>
    fun getLastSyncTime(): Single<Long>
    fun getTagTopicKey(tagId: Int): String
    fun getAuthorIdForTopic(authorTopicKey: String): String
    fun getTopicKey(tag: Tag): String
    fun isTopicSelected(topicKey: String): Boolean

    /** Whether the topic's last request is older than [refreshInterval]. */
    fun isStale(topicKey: String): Boolean
    /**
     * Unlike setTopicSelected, this returns nothing, so the caller has no completion or error to
     * wait on.
     */
    fun setTopicFollowed(topicKey: String, isSelected: Boolean)
    fun setTopicSelected(topicKey: String, isSelected: Boolean): Completable
    fun followTag(tag: Tag): Completable
    fun setAuthorFollowed(author: Author, isSelected: Boolean): Completable
    fun refreshSelectedTopics(isForced: Boolean)

    /**
     * refreshInterval returns 15 minutes in milliseconds, 900,000.
     */
    companion object {
        /** How long fetched topics count as fresh. */
        fun refreshInterval(): Long = TimeUnit.MINUTES.toMillis(15)
    }
}
