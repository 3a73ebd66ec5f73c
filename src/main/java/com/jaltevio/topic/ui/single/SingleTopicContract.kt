/*
 * Defines the contract for a single-topic MVI store: the intents the screen sends, the state it
 * renders and the one-off effects it reacts to.
 */
package com.jaltevio.topic.ui.single

import com.jaltevio.domain.model.Topic
import com.arkivanov.mvikotlin.core.store.Store

interface SingleTopicContract : Store<SingleTopicContract.Intent, SingleTopicContract.State, SingleTopicContract.Effect> {
    sealed class Intent {
        data class TrackShortcuts(val shortcutEvent: ShortcutEvent) : Intent()
        object Initialise : Intent()
        object Close : Intent()
        object AddRemoveTopic : Intent()
    }

    /**
     * topic stays null until a load succeeds and the reducer copies it in; the other fields are
     * fixed when the store is created.
     */
    data class State(
        val isMiniPlayerDisplayed: Boolean,
        val topicKey: String,
        val activityTitle: String,
        val topic: Topic? = null
    )

    sealed class Effect {

        /**
         * Published at start-up with the mini-player flag taken from the initial state.
         */
        data class Bootstrap(
            val isMiniPlayerDisplayed: Boolean,
        ) : Effect()

        /** Published by AddRemoveTopic when the user is not signed in. */
        object SignInRequired : Effect()

        object LoadFailed : Effect()
    }
    enum class ShortcutEvent { TOPIC_OPENED }
}
