package com.jaltevio.main.ui.main

/** What the main screen reports to whoever subscribed to it (MainViewModel, the pages). */
sealed class MainEvent {
    object UserInteraction : MainEvent()
    object Refresh : MainEvent()
    data class OpenFlow(val flow: MainContract.Flow) : MainEvent()
}
