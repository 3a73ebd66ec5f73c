/*
 * Contract for observing topics as flows and adding or removing them by key.
 */
package topic

import kotlinx.coroutines.flow.Flow
import com.jaltevio.domain.model.Topic

interface TopicRepository {
    fun observeTopics(): Flow<List<Topic>>
    fun observeTopicByKey(topicKey: String): Flow<List<Topic>>
    fun addTopic(key: String)
    fun removeTopic(key: String)
}
