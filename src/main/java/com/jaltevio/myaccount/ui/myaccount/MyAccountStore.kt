package com.jaltevio.myaccount.ui.myaccount

import app.model.UserInfo
import appinfo.AppInfo
import com.arkivanov.mvikotlin.core.store.Store
import model.ErrorResult

/** Store for the my account screen: the signed-in user, the screen's flags and the last error. */
interface MyAccountStore : Store<MyAccountStore.Intent, MyAccountStore.State, MyAccountStore.Label> {

    sealed class Intent {
        object Back : Intent()
        object Retry : Intent()
        object Logout : Intent()
        object OpenPrivacy : Intent()
        object ConfirmDelete : Intent()
        object Login : Intent()
        object OpenTerms : Intent()
        object OpenSupport : Intent()
        object DeleteAccount : Intent()
        object OpenLicenses : Intent()
        object ShowAbout : Intent()
        object Refresh : Intent()
        data class SetNotificationsEnabled(val isEnabled: Boolean) : Intent()
        object ToggleDevMode : Intent()
        data class SetDevModeEnabled(val apiEndPoint: String) : Intent()
        object ClickVersion : Intent()
        object Close : Intent()
    }

    /** [userInfo] is null while no one is signed in; [userState] is what the screen shows. */
    data class State(
        val screenState: ScreenState,
        val userInfo: UserInfo? = null,
        val error: ErrorResult? = null
    ) {
        val userState: UserState
            get() = when {
                userInfo == null && screenState.accountDeleted -> UserState.Deleted(screenState)
                userInfo == null -> UserState.NotLogged(screenState)
                !userInfo.isVerified -> UserState.Unverified(userInfo, screenState)
                else -> UserState.Logged(userInfo, screenState)
            }
    }

    /** What the screen itself does: open a page or a dialog, or leave. */
    sealed class Label {
        object OpenTerms : Label()
        object OpenPrivacy : Label()
        object OpenSupport : Label()
        object OpenLicenses : Label()
        data class ShowAbout(val appInfo: AppInfo) : Label()
        object AskDeleteConfirmation : Label()
        object Back : Label()
        object Close : Label()
    }
}

sealed class MyAccountMsg {
    data class User(val userInfo: UserInfo?) : MyAccountMsg()
    data class Screen(val screenState: ScreenState) : MyAccountMsg()
    data class Error(val error: ErrorResult?) : MyAccountMsg()
}
