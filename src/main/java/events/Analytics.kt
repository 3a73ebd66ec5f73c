package events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The app's event bus: parts report what happened, screens and trackers listen. */
object Analytics {
    private val bus = MutableSharedFlow<AnalyticsEvent>(extraBufferCapacity = 64)

    /** Hands [event] to whoever listens now; with no listener it is dropped. */
    fun track(event: AnalyticsEvent) {
        bus.tryEmit(event)
    }

    fun events(): SharedFlow<AnalyticsEvent> = bus
}
