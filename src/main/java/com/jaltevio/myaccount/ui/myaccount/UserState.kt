/*
 * The account states the screen can be in, and each one carries a ScreenState. Only Unverified and
 * Logged also hold the user's info.
 */
package com.jaltevio.myaccount.ui.myaccount

import app.model.UserInfo

sealed class UserState {
    data class Deleted(val screenState: ScreenState) : UserState()
    data class NotLogged(val screenState: ScreenState) : UserState()
    data class Unverified(val userInfo: UserInfo, val screenState: ScreenState) :
        UserState()

    data class Logged(
        val userInfo: UserInfo,
        val screenState: ScreenState
    ) : UserState()
}
