package com.jaltevio.discover.app.flow

import android.os.SystemClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Passes a value on, then drops those that come within [windowMillis] of it (uptime clock). */
fun <T> Flow<T>.throttleFirst(windowMillis: Long): Flow<T> = flow {
    var last = Long.MIN_VALUE
    collect { value ->
        val now = SystemClock.uptimeMillis()
        if (now >= last + windowMillis) {
            last = now
            emit(value)
        }
    }
}
