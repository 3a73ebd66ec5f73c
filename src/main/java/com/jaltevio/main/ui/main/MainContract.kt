package com.jaltevio.main.ui.main

/** What the main screen shows and the one-off work MainViewModel hands it. */
interface MainContract {

    /** The flow (tab) last opened through OpenFlow; null until one is. */
    data class Model(val flow: Flow? = null)

    sealed class SideEffect {
        /** Sent once to each new main screen, as it is created. */
        data class Bootstrap(
            val shouldShowMiniPlayer: Boolean,
            val shouldShowBookmarksMenu: Boolean,
            val shouldShowRateDialog: Boolean,
            val shouldHandlePermanentStates: Boolean,
            val shouldHandleTransientStates: Boolean
        ) : SideEffect()
    }

    enum class Flow { MY_NEWS_OPENED, DISCOVER_OPENED, BOOKMARKS_OPENED }
}
