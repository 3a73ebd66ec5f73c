/*
 * Builds single-topic stores. createStore fills the initial State from its arguments, and the
 * wrapper creates an MVIKotlin store with a bootstrapper, the executor and a reducer, then
 * forwards each Store call to it. The bootstrapper dispatches LoadTopic, which the executor turns
 * into messages, and the reducer only replaces the topic in state.
 */
package com.jaltevio.topic.ui.single

import com.jaltevio.topic.ui.single.SingleTopicContract.Effect
import com.jaltevio.topic.ui.single.SingleTopicContract.Intent
import com.jaltevio.topic.ui.single.SingleTopicContract.State
import com.arkivanov.mvikotlin.core.store.Reducer
import com.arkivanov.mvikotlin.core.store.StoreFactory
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineBootstrapper
import com.arkivanov.mvikotlin.core.rx.Observer

internal class SingleTopicStoreFactory(
    private val storeFactory: StoreFactory,
    private val singleTopicExecutor: SingleTopicExecutor
) {
    private class SingleTopicStoreWrapper(
        factory: SingleTopicStoreFactory,
        isMiniPlayerDisplayed: Boolean,
        topicKey: String,
        activityTitle: String,
    ) : SingleTopicContract {

        /**
         * executorFactory returns the one executor held by this factory, so every store created
         * here gets that same instance.
         */
        private val store =
            factory.storeFactory.create(
                name = "SingleTopicStore",
                initialState = State(
                    isMiniPlayerDisplayed = isMiniPlayerDisplayed,
                    topicKey = topicKey,
                    activityTitle = activityTitle
                ),
                bootstrapper = InitialAction(),
                executorFactory = { factory.singleTopicExecutor },
                reducer = StateReducer
            )

        override val state: State
            get() = store.state

        override val isDisposed: Boolean
            get() = store.isDisposed

        /**
         * Initialising the store runs the bootstrapper, which starts the topic load through the
         * LoadTopic action.
         */
        override fun init() {
            store.init()
        }

        override fun labels(observer: Observer<Effect>) = store.labels(observer)

        override fun states(observer: Observer<State>) = store.states(observer)

        override fun dispose() {
            store.dispose()
        }

        override fun accept(intent: Intent) {
            store.accept(intent)
        }
    }

    private object StateReducer : Reducer<State, SingleTopicMessage> {
        /**
         * Both messages just replace the topic; isMiniPlayerDisplayed, topicKey and activityTitle
         * keep the values set at creation.
         */
        override fun State.reduce(msg: SingleTopicMessage): State =
            when (msg) {
                is SingleTopicMessage.TopicLoaded -> copy(topic = msg.topic)
                is SingleTopicMessage.TopicUpdated -> copy(topic = msg.topic)
            }
    }

    private class InitialAction : CoroutineBootstrapper<SingleTopicAction>() {
        override fun invoke() {
            dispatch(SingleTopicAction.LoadTopic)
        }
    }

    /**
     * Each call builds a new wrapper with its own inner store and initial state, all backed by
     * this factory's executor.
     */
    fun createStore(
        isMiniPlayerDisplayed: Boolean,
        topicKey: String,
        activityTitle: String
    ): SingleTopicContract = SingleTopicStoreWrapper(this, isMiniPlayerDisplayed, topicKey, activityTitle)
}
