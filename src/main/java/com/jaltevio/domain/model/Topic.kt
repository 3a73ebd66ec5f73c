package com.jaltevio.domain.model

/**
 * A topic of the news feed; config topics are keyed "<groupKey>_<topicKey>". [isSelected]: the
 * user follows it.
 */
data class Topic(
    val key: String,
    val groupKey: String,
    val name: String,
    val url: String,
    val isPremium: Boolean,
    val isDefault: Boolean,
    val isSelected: Boolean = false
)
