/*
 * Shows one topic as an MVIKotlin view: it renders the state, reports clicks and back presses as
 * events, and applies the store's one-off effects through handleLabel. SingleTopicViewModel binds
 * it in onViewCreated; events raised during onCreate are held until the bindings subscribe through
 * events, then replayed in order. The companion wires a topic page's new-articles button to an
 * analytics event.
 */
package com.jaltevio.topic.ui.single

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.arkivanov.essenty.lifecycle.essentyLifecycle
import com.arkivanov.mvikotlin.core.rx.Disposable
import com.arkivanov.mvikotlin.core.rx.Observer
import com.arkivanov.mvikotlin.core.view.BaseMviView
import com.arkivanov.mvikotlin.core.view.MviView
import com.jaltevio.main.App
import com.jaltevio.main.R
import com.jaltevio.topic.ui.single.SingleTopicContract.Effect
import com.jaltevio.topic.ui.single.SingleTopicContract.State
import events.Analytics
import events.AnalyticsEvent
import topics.TopicPage

/**
 * One topic, opened with the extras "topic_key" and "activity_title" (and "mini_player"): its
 * title and a button that follows or unfollows it, shown once the topic has loaded.
 */
class SingleTopicActivity : AppCompatActivity(), MviView<State, SingleTopicEvent> {

    /**
     * viewModels keeps one view model across configuration changes; the factory builds it from the
     * app's executor and this activity's saved state.
     */
    private val viewModel: SingleTopicViewModel by viewModels {
        viewModelFactory { initializer { SingleTopicViewModel((application as App).singleTopicExecutor(), createSavedStateHandle()) } }
    }
    /**
     * Clicks and back presses are dispatched through this; startup events go through pendingEvents
     * instead.
     */
    private val viewEvents = BaseMviView<State, SingleTopicEvent>()

    /** The first events wait here for the bindings, which subscribe only after onCreate. */
    private val pendingEvents = ArrayList<SingleTopicEvent>()
    private lateinit var titleView: TextView
    private lateinit var followButton: Button
    private lateinit var messageView: TextView
    private lateinit var miniPlayer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_topic)
        titleView = findViewById(R.id.tvSingleTopicTitle)
        followButton = findViewById(R.id.btnSingleTopicFollow)
        messageView = findViewById(R.id.tvSingleTopicMessage)
        miniPlayer = findViewById(R.id.flSingleTopicMiniPlayer)
        followButton.setOnClickListener { viewEvents.dispatch(SingleTopicEvent.AddRemoveTopic) }
        // Close is dispatched before finish, so it is reported before the activity finishes.
        onBackPressedDispatcher.addCallback(this) {
            viewEvents.dispatch(SingleTopicEvent.Close)
            finish()
        }
        // Binding happens here, with the mini_player extra passed on (false when absent).
        viewModel.onViewCreated(this, essentyLifecycle(), intent.getBooleanExtra("mini_player", false))
        // Only a fresh start queues these, so a recreated activity does not track the open or
        // initialise again.
        if (savedInstanceState == null) {
            pendingEvents += SingleTopicEvent.TrackShortcuts(SingleTopicContract.ShortcutEvent.TOPIC_OPENED)
            pendingEvents += SingleTopicEvent.Initialise
        }
    }

    override fun render(model: State) {
        titleView.text = model.activityTitle
        // The follow button stays hidden until a topic is loaded; its text then says remove for a
        // selected topic and add otherwise.
        followButton.isVisible = model.topic != null
        followButton.setText(if (model.topic?.isSelected == true) R.string.single_topic_remove else R.string.single_topic_add)
    }

    /**
     * Subscribes first, then hands the queued startup events to the new observer in order and
     * empties the queue, so a later subscription gets none of them.
     */
    override fun events(observer: Observer<SingleTopicEvent>): Disposable =
        viewEvents.events(observer).also { pendingEvents.forEach(observer::onNext); pendingEvents.clear() }

    fun handleLabel(effect: Effect) {
        when (effect) {
            is Effect.Bootstrap -> miniPlayer.isVisible = effect.isMiniPlayerDisplayed
            Effect.SignInRequired -> Toast.makeText(this, R.string.single_topic_sign_in, Toast.LENGTH_SHORT).show()
            Effect.LoadFailed -> messageView.isVisible = true
        }
    }

    companion object {
        /**
         * Places the "new articles" button [bottomMargin] above the bottom; a click reloads the
         * topic page on screen (TopicUpdated with reload), which also hides the button.
         */
        fun attachTopicButton(newArticlesButton: View, currentPage: () -> TopicPage?, bottomMargin: Int) {
            // Only the bottom margin changes; the other layout params are kept.
            newArticlesButton.updateLayoutParams<ViewGroup.MarginLayoutParams> { this.bottomMargin = bottomMargin }
            newArticlesButton.setOnClickListener {
                // With no page on screen the click does nothing; otherwise it tracks TopicUpdated
                // for that page's topic key with the flag true.
                currentPage()?.let { page -> Analytics.track(AnalyticsEvent.TopicEvent.TopicUpdated(page.topicKey(), true)) }
            }
        }
    }
}
