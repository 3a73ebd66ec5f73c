/*
 * App info and screen flags shared by every user state; accountDeleted defaults to false.
 */
package com.jaltevio.myaccount.ui.myaccount

import appinfo.AppInfo

data class ScreenState(
    val appInfo: AppInfo,
    val isNotificationEnabled: Boolean,
    val isDevModeEnabled: Boolean,
    val accountDeleted: Boolean = false
)
