package com.jaltevio.discover.app.ui

import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The view's clicks, while collected (the view's click listener is taken for it). */
fun View.clicks(): Flow<Unit> = callbackFlow {
    setOnClickListener { trySend(Unit) }
    awaitClose { setOnClickListener(null) }
}

/** The view's long clicks, each consumed, while collected. */
fun View.longClicks(): Flow<Unit> = callbackFlow {
    setOnLongClickListener { trySend(Unit).isSuccess }
    awaitClose { setOnLongClickListener(null) }
}

/** The view's hit rectangle, in its parent's coordinates. */
fun View.hitRect(): Rect = Rect().also(::getHitRect)
