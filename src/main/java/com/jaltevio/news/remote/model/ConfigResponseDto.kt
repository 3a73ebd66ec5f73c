package com.jaltevio.news.remote.model

/** The app's configuration as the news API serves it. */
data class ConfigResponseDto(
    val iconsFontFile: String,
    val urls: Urls,
    val topicGroups: List<GroupInfo>,
    val topicsOrder: List<TopicId>
) {
    data class Urls(val articleApi: String, val listApi: String)

    data class GroupInfo(val key: String, val name: String, val topics: List<TopicInfo>) {
        data class TopicInfo(
            val key: String,
            val name: String,
            val url: String,
            val isPremium: Boolean = false,
            val isDefault: Boolean = false,
            val isDisabled: Boolean = false,
            /** The ad service's unit for the topic's adverts. */
            val adUnitId: String? = null
        )
    }

    data class TopicId(val topicGroupKey: String, val topicKey: String)
}
