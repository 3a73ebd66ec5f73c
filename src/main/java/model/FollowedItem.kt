package model

/**
 * A topic, tag or author the user follows, as the followed content screen lists it: [id] is its
 * topic key, [type] its group key. [isSelected]: picked for deletion in edit mode.
 */
data class FollowedItem(val id: String, val name: String, val type: String, val isSelected: Boolean = false)
