/*
 * Defines the closed set of user actions the followed content list can raise. Each one carries the
 * item or items it acts on, so a when over them needs no else branch.
 */
package com.jaltevio.discover.ui.followedcontent

import model.FollowedItem

/**
 * User actions from the followed content screen/fragment
 */
sealed class FollowedContentAction {
    data class ToggleItem(val item: FollowedItem) : FollowedContentAction()
    data class OpenFollowedContent(val item: FollowedItem) : FollowedContentAction()
    data class LongClick(val item: FollowedItem) : FollowedContentAction()
    data class DeleteItems(val items: List<FollowedItem>) : FollowedContentAction()
    data class UndoClick(val deletedItems: List<FollowedItem>) : FollowedContentAction()
}
