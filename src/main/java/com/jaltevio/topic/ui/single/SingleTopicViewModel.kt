package com.jaltevio.topic.ui.single

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.mvikotlin.core.binder.BinderLifecycleMode
import com.arkivanov.mvikotlin.extensions.coroutines.bind
import com.arkivanov.mvikotlin.extensions.coroutines.events
import com.arkivanov.mvikotlin.extensions.coroutines.labels
import com.arkivanov.mvikotlin.extensions.coroutines.states
import com.arkivanov.mvikotlin.logging.store.LoggingStoreFactory
import com.arkivanov.mvikotlin.main.store.DefaultStoreFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map

class SingleTopicViewModel internal constructor(
    singleTopicExecutor: SingleTopicExecutor,
    private val savedStateHandle: SavedStateHandle
): ViewModel() {

    /**
     * Built on the first read of store, from whatever saved state holds then; missing keys
     * fall back to false and empty strings.
     */
    private val storeLazy: Lazy<SingleTopicContract> = lazy {
        SingleTopicStoreFactory(LoggingStoreFactory(DefaultStoreFactory()), singleTopicExecutor).createStore(
            savedStateHandle["mini_player"] ?: false,
            savedStateHandle["topic_key"] ?: "",
            savedStateHandle["activity_title"]  ?: ""
        )
    }

    private var miniPlayerEnabled = false

    fun onViewCreated(view: SingleTopicActivity, lifecycle: Lifecycle, miniPlayer: Boolean) {
        // Stored before store is read below, so a store built after this call sees the new
        // flag; an already-built store keeps its own.
        setMiniPlayer(miniPlayer)
        // Bound on Main.immediate, so the bindings subscribe as the view is created, before the
        // labels the store publishes from its first load can be lost.
        bind(lifecycle, BinderLifecycleMode.CREATE_DESTROY, Dispatchers.Main.immediate) {
            // Store states and labels go to the view, view events go to the store
            store.states bindTo view
            store.labels bindTo { view.handleLabel(it) }
            view.events.map(eventToIntent) bindTo store
        }
    }

    private val store: SingleTopicContract
        get() = storeLazy.value

    /**
     * Exhaustive when: a new SingleTopicEvent subtype stops compilation until it is mapped here.
     */
    private val eventToIntent: (SingleTopicEvent) -> SingleTopicContract.Intent = {
        when (it) {
            SingleTopicEvent.Initialise -> SingleTopicContract.Intent.Initialise
            SingleTopicEvent.AddRemoveTopic -> SingleTopicContract.Intent.AddRemoveTopic
            is SingleTopicEvent.TrackShortcuts -> SingleTopicContract.Intent.TrackShortcuts(it.shortcutEvent)
            SingleTopicEvent.Close -> SingleTopicContract.Intent.Close
        }
    }

    fun setMiniPlayer(value: Boolean) {
        miniPlayerEnabled = value
        savedStateHandle["mini_player"] = value
    }

    override fun onCleared() {
        super.onCleared()
        store.dispose()
    }
}
