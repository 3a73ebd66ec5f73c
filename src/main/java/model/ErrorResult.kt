package model

import timber.log.Timber

/**
 * A failed call: the app's error [code], the [message] to show and, for a form, the [field] it
 * concerns.
 */
class ErrorResult private constructor(val code: Int, val message: String?, val field: String?) {

    /** What the user is told later when this error ends the session. */
    val notice: String? get() = message

    override fun toString() = "ErrorResult(code=$code, message=$message, field=$field)"

    class ErrorResultBuilder(private val code: Int) {
        private var message: String? = null
        private var field: String? = null

        fun setMessage(message: String?) = apply { this.message = message }
        fun setField(field: String?) = apply { this.field = field }
        fun build() = ErrorResult(code, message, field)
    }

    companion object {
        /** Logs an error with the event it was reported as. */
        fun report(error: ErrorResult, event: Any) = Timber.w("SSO error %s reported as %s", error, event)
    }
}
