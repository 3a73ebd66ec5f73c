package logging

import timber.log.Timber

/** Records exceptions the app carries on after, for the crash reports; written through Timber. */
class CrashlyticsLogger {
    fun logException(e: Throwable) = Timber.e(e)
}
