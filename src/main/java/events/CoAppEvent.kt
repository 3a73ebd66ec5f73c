package events

import android.content.Intent

/** Events that other screens and activities hand to the sign-in screens on the bus. */
sealed class CoAppEvent : AnalyticsEvent() {
    /** A sign-in dialog's activity result: its result code, status and the intent it returned. */
    class LoginDialogActivityResult(private val resultCode: Int, private val status: Int, private val intent: Intent?) :
        CoAppEvent() {
        fun resultCode() = resultCode
        fun status() = status
        fun intent() = intent
    }
}
