package com.jaltevio.myaccount

import com.jaltevio.myaccount.ui.myaccount.DevMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DevModeTest {

    /** The tap after more than 20 quick ones (over 500 ms apart starts the count again) turns it on. */
    @Test
    fun onlyARunOfQuickTapsTurnsDevModeOn() = runBlocking {
        val devMode = DevMode(false)
        repeat(21) { devMode.onVersionClicked() }
        Thread.sleep(600)
        devMode.onVersionClicked()
        repeat(21) { devMode.onVersionClicked() }
        assertFalse(devMode.isEnabled())
        devMode.onVersionClicked()
        assertTrue(devMode.isEnabled())
    }
}
