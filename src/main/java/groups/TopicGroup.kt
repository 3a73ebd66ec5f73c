package groups

import com.jaltevio.domain.model.Topic

/** The followed topics of one group, in their order. */
data class TopicGroup(val key: String, val topics: List<Topic>)
