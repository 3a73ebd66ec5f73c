package deeplinks

import android.content.Intent

/** Decides whether an intent to the main screen opens a flow (a tab) rather than only selecting it. */
object FlowRouter {
    /** The action of the intents (shortcuts, notifications) that open a flow of the main screen. */
    const val ACTION_OPEN_FLOW = "com.jaltevio.main.OPEN_FLOW"

    fun shouldOpen(intent: Intent): Boolean = intent.action == ACTION_OPEN_FLOW
}
