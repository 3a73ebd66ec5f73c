package com.jaltevio.domain.model

/**
 * A topic of the news feed; config topics are keyed "<groupKey>_<topicKey>". [isSelected]: the
 * user follows it. [ads]: where its adverts come from.
 */
data class Topic(
    val key: String,
    val groupKey: String,
    val name: String,
    val url: String,
    val isPremium: Boolean,
    val isDefault: Boolean,
    val isSelected: Boolean = false,
    val ads: TopicAds? = null
)

/** The ad service's unit that a topic's adverts are requested from. */
data class TopicAds(val unitId: String)
