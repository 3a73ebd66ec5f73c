package com.jaltevio.main.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.subscribe
import com.arkivanov.mvikotlin.core.rx.observer
import com.jaltevio.main.App

/**
 * The main screen's logic: bootstraps each new screen and handles its events while the screen
 * lives (from its binding, in its onCreate, to its destruction).
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as App
    private var model = MainContract.Model()

    /** False until the first screen was bootstrapped: later ones are recreations of it. */
    private var bootstrapped = false

    fun bind(view: MainActivity, lifecycle: Lifecycle, showMiniPlayer: Boolean) {
        // Subscribed at once: the screen sends its launch intent's event before it is created
        val events = view.subscribe(observer { onEvent(view, it) })
        lifecycle.subscribe(
            onCreate = {
                view.onModelChanged(model)
                view.handleSideEffect(
                    MainContract.SideEffect.Bootstrap(
                        shouldShowMiniPlayer = showMiniPlayer,
                        shouldShowBookmarksMenu = app.ssoRepository.isSignedIn(),
                        shouldShowRateDialog = app.remoteConfig.isEnabled(APP_REVIEW),
                        shouldHandlePermanentStates = true,
                        shouldHandleTransientStates = !bootstrapped
                    )
                )
                bootstrapped = true
            },
            onDestroy = { events.dispose() }
        )
    }

    private fun onEvent(view: MainActivity, event: MainEvent) {
        when (event) {
            MainEvent.UserInteraction -> app.chartbeatManager.userInteracted()
            is MainEvent.OpenFlow -> {
                model = model.copy(flow = event.flow)
                view.onModelChanged(model)
            }
            MainEvent.Refresh -> Unit
        }
    }

    private companion object {
        /** The remote flag that lets the main screen ask Play for a review. */
        const val APP_REVIEW = "enable_app_review"
    }
}
