package entity

/** A row of the topics table, with whether the user follows it; tag and author topics have their own groups. */
data class TopicDb(
    val key: String,
    val groupKey: String,
    val name: String,
    val url: String,
    val isPremium: Boolean = false,
    val isDefault: Boolean = false,
    val isSelected: Boolean = false,
    val imageUrl: String? = null,
    val adUnitId: String? = null
)
