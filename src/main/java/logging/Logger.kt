/*
 * Passes each debug, warning and error log call straight to Timber; the message and its args reach
 * Timber unchanged.
 */
package logging

import timber.log.Timber

/** The app's log, written through Timber. */
object Logger {
    fun log(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun d(t: Throwable?) = Timber.d(t)

    fun warn(t: Throwable?, message: String) = Timber.w(t, message)

    fun error(t: Throwable?, message: String) = Timber.e(t, message)
}
