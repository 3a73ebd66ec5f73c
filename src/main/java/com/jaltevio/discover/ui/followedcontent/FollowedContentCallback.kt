package com.jaltevio.discover.ui.followedcontent

/**
 * Interface for communicating with the owning screen
 */
interface FollowedContentCallback {
    /**
     * Sent when the edit mode is changed
     */
    fun setEditMode(isEditMode: Boolean)

    /**
     * Sent when the empty state of a tab is changed.
     */
    fun setEmpty(isEmpty: Boolean)
}
