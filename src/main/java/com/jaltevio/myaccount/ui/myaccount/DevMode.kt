package com.jaltevio.myaccount.ui.myaccount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class DevMode(isDebug: Boolean) {
    private val _enabledFlow: MutableStateFlow<Boolean> = MutableStateFlow(isDebug)
    val enabledFlow: Flow<Boolean> get() = _enabledFlow
    private var tapCount = 0
    private var lastClickTime: Long = 0
    private var enabled = isDebug

    // Dev mode turns on once the version has been tapped quickly more than 20 times in a row
    suspend fun onVersionClicked() {
        // Checked before counting, so the tap after the count passes 20 enables dev mode: the
        // first tap resets to 0, and with quick gaps the 23rd tap enables.
        if (tapCount > 20) {
            _enabledFlow.emit(true)
            enabled = true
        }
        val currentTime = System.currentTimeMillis()
        // A gap of exactly 500 ms still counts as quick.
        if (currentTime - lastClickTime > 500) {
            tapCount = 0
        } else {
            tapCount++
        }
        lastClickTime = currentTime
    }

    fun isEnabled(): Boolean {
        return enabled
    }
}
