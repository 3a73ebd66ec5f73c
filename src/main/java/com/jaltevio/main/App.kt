package com.jaltevio.main

import android.app.Application
import flavor.FlavorConfig
import schedulers.SchedulerProvider

/**
 * The app's graph, built by hand: each part is made once, wired as its constructor says, and
 * taken from here by the screens and the tests alike.
 */
class App : Application() {

    val flavorConfig by lazy { FlavorConfig() }
    val schedulerProvider: SchedulerProvider by lazy { SchedulerProvider.Default() }
}
