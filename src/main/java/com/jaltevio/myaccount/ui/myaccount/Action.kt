/*
 * The user events the account screen can send. Most are plain objects; SetNotificationsEnabled
 * carries the switch state and SetDevModeEnabled carries the chosen API endpoint.
 * MyAccountViewModel maps each event to a store intent.
 */
package com.jaltevio.myaccount.ui.myaccount

sealed class Action {
    object Back : Action()
    object Retry : Action()
    object Logout : Action()
    object OpenPrivacy : Action()
    object ConfirmDelete : Action()
    object Login : Action()
    object OpenTerms : Action()
    object OpenSupport : Action()
    object DeleteAccount : Action()
    object OpenLicenses : Action()
    object ShowAbout : Action()
    object Refresh : Action()
    data class SetNotificationsEnabled(val isChecked: Boolean) : Action()
    object ToggleDevMode : Action()
    data class SetDevModeEnabled(val apiEndPoint: String) : Action()
    object ClickVersion : Action()
    object Close : Action()
}
