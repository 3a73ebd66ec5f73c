package com.jaltevio.main

import android.app.Application
import app.configsync.ConfigSyncCoordinator
import app.configsync.IconsAndUrlsProcessor
import app.configsync.OnboardingProcessor
import app.configsync.TopStoriesCountUpdater
import app.configsync.TopicsProcessor
import com.jaltevio.news.remote.RemoteService
import configuration.ConfigurationStorage
import database.MirrorDatabaseHelper
import datastore.TopicDataStore
import datastore.TopicsListDataStore
import flavor.FlavorConfig
import helper.OnboardingHelper
import helper.TacoHelper
import okhttp3.OkHttpClient
import request.IconsRequest
import schedulers.SchedulerProvider

/**
 * The app's graph, built by hand: each part is made once, wired as its constructor says, and
 * taken from here by the screens and the tests alike.
 */
class App : Application() {

    val flavorConfig by lazy { FlavorConfig() }
    val schedulerProvider: SchedulerProvider by lazy { SchedulerProvider.Default() }

    val okHttpClient by lazy { OkHttpClient() }
    val remoteService: RemoteService.Endpoints by lazy {
        RemoteService.create(flavorConfig.serverUrl, okHttpClient)
    }
    val mirrorDatabaseHelper by lazy { MirrorDatabaseHelper(this) }
    val configurationStorage by lazy { ConfigurationStorage(this) }
    val tacoHelper by lazy { TacoHelper(mirrorDatabaseHelper) }
    val onboardingHelper by lazy { OnboardingHelper() }
    val topicsListDataStore by lazy { TopicsListDataStore() }
    val topicDataStore by lazy { TopicDataStore() }
    val configSyncCoordinator by lazy {
        ConfigSyncCoordinator(
            mirrorDatabaseHelper,
            IconsAndUrlsProcessor(configurationStorage, IconsRequest(this, okHttpClient)),
            OnboardingProcessor(onboardingHelper, topicsListDataStore, topicDataStore),
            TopicsProcessor(
                tacoHelper, flavorConfig,
                TopStoriesCountUpdater(tacoHelper) { flavorConfig.topStoriesCount }
            )
        )
    }
}
