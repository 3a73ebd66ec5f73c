package com.jaltevio.topic.ui.single

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.arkivanov.essenty.lifecycle.Lifecycle
import e1.c_2
import i1.a_2
import i1.g_2
import i1.h_2
import k1.d_2
import kotlinx.coroutines.flow.map
import l1.b

public class SingleTopicViewModel constructor(
    singleTopicExecutor: SingleTopicExecutor,
    private val savedStateHandle: SavedStateHandle
): ViewModel() {

    /**
     * Built on the first read of viewState, from whatever saved state holds then; missing keys
     * fall back to false and empty strings.
     */
    private val viewStateLazy: Lazy<SingleTopicContract> = lazy {
        SingleTopicStoreFactory(d_2(b()), singleTopicExecutor).createStore(
            savedStateHandle["mini_player"] ?: false,
            savedStateHandle["topic_key"] ?: "",
            savedStateHandle["activity_title"]  ?: ""
        )
    }

    private var miniPlayerEnabled = false

    public fun onViewCreated(view: SingleTopicActivity, lifecycle: Lifecycle, miniPlayer: Boolean) {
        // Stored before viewState is read below, so a store built after this call sees the new
        // flag; an already-built store keeps its own.
        setMiniPlayer(miniPlayer)
        a_2.c(lifecycle, c_2.CREATE_DESTROY) {
            // Store states and labels go to the view, view events go to the store
            c(g_2.b(viewState), view)
            a(g_2.a(viewState)) { view.handleLabel(it) }
            b(h_2.a(view).map(stateMapper), viewState)
        }
    }

    private val viewState: SingleTopicContract
        get() = viewStateLazy.value

    /**
     * Exhaustive when: a new SingleTopicEvent subtype stops compilation until it is mapped here.
     */
    private val stateMapper: (SingleTopicEvent) -> SingleTopicContract.Intent = {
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
        viewState.dispose()
    }

    companion object
}
