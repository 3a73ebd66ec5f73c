/*
 * Runs the single-topic store's intents and its start-up action, doing repository and analytics
 * work. The LoadTopic action hands a Bootstrap effect to BootstrapLauncher and loads the topic on
 * ioContext, then switches back to mainContext to dispatch TopicLoaded or publish LoadFailed.
 * Toggling selection needs a signed-in user and a topic already in state; the flipped topic is
 * dispatched at once while the repository write runs on ioContext. The other intents only refresh
 * data or send analytics.
 */
package com.jaltevio.topic.ui.single

import app.sso.SsoRepository
import com.jaltevio.topic.ui.single.SingleTopicContract.Effect
import com.jaltevio.topic.ui.single.SingleTopicContract.Intent
import com.jaltevio.topic.ui.single.SingleTopicContract.ShortcutEvent
import com.jaltevio.topic.ui.single.SingleTopicContract.State
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineExecutor
import bootstrap.BootstrapLauncher
import events.Analytics
import events.AnalyticsEvent
import repository.TopicFeed
import repository.TopicRepository
import app.analytics.api.ShortcutTracker
import app.analytics.api.TopicTracker
import timber.log.Timber
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext

/**
 * mainContext is both the executor's own dispatcher and the one that results are switched back to;
 * ioContext runs the repository and analytics calls.
 */
internal class SingleTopicExecutor(
    private val topicFeed: TopicFeed,
    private val topicRepository: TopicRepository,
    private val ssoRepository: SsoRepository,
    private val shortcutsAnalyticsRepository: ShortcutTracker,
    private val topicAnalyticsRepository: TopicTracker,
    val mainContext: CoroutineDispatcher,
    private val ioContext: CoroutineDispatcher
) : CoroutineExecutor<Intent, SingleTopicAction, State, SingleTopicMessage, Effect>(mainContext) {

    /**
     * Reached from executeAction for each LoadTopic action, which the bootstrapper dispatches when
     * the store starts.
     */
    private fun loadTopicFromState(state: State) {
        postBootstrap(state)
        loadTopic(state.topicKey)
    }

    private fun postBootstrap(state: State) = BootstrapLauncher.launch(
        scope,
        mainContext,
        ioContext
    ) { publish(Effect.Bootstrap(state.isMiniPlayerDisplayed)) }

    private fun loadTopic(topicKey: String) {
        scope.launch(ioContext) {
            // A thrown error and a null topic both take the else branch, since getOrNull is null
            // on failure; exceptionOrNull is null when the load just returned no topic.
            runCatching { topicRepository.observeTopic(topicKey).await() }.let { result ->
                val topic = result.getOrNull()
                if (topic != null) {
                    topicAnalyticsRepository.trackTopicLoaded(topic.key, topic.name)
                    // Messages and effects are sent after switching back to mainContext, the
                    // dispatcher the executor was created with, not from the IO coroutine.
                    withContext(mainContext) {
                        dispatch(SingleTopicMessage.TopicLoaded(topic))
                    }
                } else {
                    Timber.d(result.exceptionOrNull())
                    withContext(mainContext) {
                        publish(Effect.LoadFailed)
                    }
                }
            }
        }
        topicRepository.setTopicFollowed(topicKey, false)
    }

    private fun onOptionAddRemoveTopic(state: State) {
        if (ssoRepository.isSignedIn()) {
            // AddRemoveTopic does nothing until the topic is loaded, because state.topic is null
            // until TopicLoaded.
            val topic = state.topic ?: return
            // For example, a loaded topic with isSelected false becomes a copy with true, and
            // setTopicSelected(key, true) is written.
            val isSelected = !topic.isSelected
            val updTopic = topic.copy(isSelected = isSelected)
            scope.launch(ioContext) {
                topicRepository.setTopicSelected(topic.key, isSelected).await()
                withContext(mainContext) {
                    Analytics.track(AnalyticsEvent.Screen(AnalyticsEvent.ScreenName.TOPIC_DETAIL))
                }
            }
            // The state takes the flipped topic at once, without waiting for the repository write
            // launched above to finish.
            dispatch(SingleTopicMessage.TopicUpdated(updTopic))
        } else {
            // Signed-out users get the SignInRequired effect and no state change.
            publish(Effect.SignInRequired)
        }
    }

    /**
     * Only refreshes selected topics and marks the feed as loading; the topic itself is loaded by
     * the LoadTopic action, not by this intent.
     */
    private fun onInitialise() {
        topicRepository.refreshSelectedTopics(true)
        topicFeed.setLoading(true)
    }

    private fun trackShortcut(event: ShortcutEvent, topicKey: String) {
        when (event) {
            ShortcutEvent.TOPIC_OPENED -> shortcutsAnalyticsRepository.trackTopicOpened(topicKey)
        }
    }

    fun trackClose() = topicAnalyticsRepository.trackClose()

    override fun executeAction(action: SingleTopicAction) {
        when (action) {
            is SingleTopicAction.LoadTopic -> loadTopicFromState(state())
        }
    }

    override fun executeIntent(intent: Intent) {
        when (intent) {
            Intent.Initialise -> onInitialise()
            Intent.Close -> trackClose()
            is Intent.TrackShortcuts -> trackShortcut(intent.shortcutEvent, state().topicKey)
            Intent.AddRemoveTopic -> onOptionAddRemoveTopic(state())
        }
    }
}
