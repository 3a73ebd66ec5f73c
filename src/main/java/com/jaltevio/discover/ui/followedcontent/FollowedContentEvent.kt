package com.jaltevio.discover.ui.followedcontent

import model.FollowedItem

/**
 * What the followed content view asks of its presenter; [items] are the list on screen.
 */
sealed class FollowedContentEvent {
    data class ToggleEditMode(val items: List<FollowedItem>, val editMode: Boolean) : FollowedContentEvent()
    data class LongClick(val items: List<FollowedItem>, val item: FollowedItem) : FollowedContentEvent()
    data class DeleteItems(val items: List<FollowedItem>) : FollowedContentEvent()
    data class ToggleItem(val items: List<FollowedItem>, val item: FollowedItem) : FollowedContentEvent()
    data class OpenItem(val items: List<FollowedItem>, val item: FollowedItem) : FollowedContentEvent()
    data class UndoDelete(val items: List<FollowedItem>) : FollowedContentEvent()
}
