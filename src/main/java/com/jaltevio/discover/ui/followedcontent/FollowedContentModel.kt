package com.jaltevio.discover.ui.followedcontent

import com.arkivanov.mvikotlin.core.store.Store
import model.FollowedItem

/** The followed content screen's store: the view's events in, its state and side effects out. */
internal interface FollowedContentModel :
    Store<FollowedContentEvent, FollowedContentModel.ViewState, FollowedContentModel.SideEffect> {

    sealed class ViewState {
        object Loading : ViewState()
        data class Items(val items: List<FollowedItem>, val editable: Boolean) : ViewState()
        data class Error(val error: Throwable) : ViewState()
    }

    sealed class SideEffect {
        data class OpenItem(val item: FollowedItem) : SideEffect()
        data class UndoSnackBar(val items: List<FollowedItem>) : SideEffect()
    }
}
