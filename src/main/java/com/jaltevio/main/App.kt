/*
 * Builds the app's dependency graph by hand, on the Application, from lazy properties and factory
 * functions. A lazy property is made on first read and shared from then on, while a function
 * returns a new object on each call. Reading one property builds everything its constructor needs,
 * so one read can bring up a whole chain. onCreate registers analytics callbacks and makes the
 * update manager; everything else starts when first read. Some services receive lambdas that reach
 * other properties only when they are called.
 */
package com.jaltevio.main

import adverts.AdvertsRepository
import android.app.Application
import android.content.pm.ApplicationInfo
import app.advertising.AdvertisingIdRepository
import app.analytics.AnalyticsModule
import app.analytics.api.AnalyticsConfig
import app.article.ArticleRequestManager
import app.article.InstagramEmbedRepository
import app.article.RemoteArticleLoader
import app.article.RemoteArticleProcessor
import app.article.RemoteContentProcessor
import app.auth.SsoSessionManager
import app.auth.repository.ForgotPasswordRepository
import app.auth.repository.SocialProvidersRepository
import app.auth.token.SsoTokenUtil
import app.auth.AuthRepository
import app.consent.ConsentService
import app.common.AppPreferences
import app.configsync.ConfigSyncCoordinator
import app.configsync.IconsAndUrlsProcessor
import app.configsync.OnboardingProcessor
import app.configsync.TopStoriesCountUpdater
import app.configsync.TopicsProcessor
import app.services.AccountVerificationService
import app.services.ClearSessionService
import app.services.RefreshTokenService
import app.services.SsoNoticeStorage
import app.services.UserValidationService
import app.solrira.SolriRaSource
import app.sso.DeviceSsoSessionStore
import app.sso.SsoRepository
import app.tweets.TweetJsonParser
import appinfo.AppInfo
import author.AuthorBioRepository
import author.AuthorBioRequestManager
import bookmarks.BookmarksModule
import cache.ArticleContentCache
import com.arkivanov.mvikotlin.core.store.StoreFactory
import com.arkivanov.mvikotlin.main.store.DefaultStoreFactory
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.jaltevio.article.ui.wrapper.ArticleWrapperDeepLinkDelegate
import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import com.jaltevio.auth.ui.loginemail.LoginEmailExecutor
import com.jaltevio.auth.ui.loginemail.LoginEmailStoreFactory
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterExecutor
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStoreFactory
import com.jaltevio.auth.ui.username.UsernameViewModel
import com.jaltevio.discover.ui.followedcontent.FollowedContentPresenter
import com.jaltevio.main.ui.main.MainActivity
import com.jaltevio.myaccount.ui.myaccount.DevMode
import com.jaltevio.myaccount.ui.myaccount.MyAccountExecutor
import com.jaltevio.myaccount.ui.myaccount.MyAccountViewModel
import com.jaltevio.news.remote.RemoteService
import com.jaltevio.social.data.InstagramRemoteService
import com.jaltevio.topic.ui.single.SingleTopicExecutor
import comments.CommentsRepository
import config.DeviceConfig
import config.RemoteConfig
import configuration.ConfigurationStorage
import content.ContentTypeHelper
import content.GalleryImageContentTypeHelper
import content.PhotoGalleryContentTypeHelper
import database.MirrorDatabaseHelper
import datastore.ArticleContentDataStore
import datastore.TopicArticlesDataStore
import datastore.TopicDataStore
import datastore.TopicsListDataStore
import flavor.FlavorConfig
import helper.ArticleHelper
import helper.AuthorHelper
import helper.OnboardingHelper
import helper.TacoHelper
import jobs.ContentJobManager
import kotlinx.coroutines.Dispatchers
import links.LinkDispatcherDelegate
import logging.CrashlyticsLogger
import loginradius.LoginRadiusLoginCredentials
import mapper.ErrorMapper
import mapping.ContentMapper
import media.BrowserMediaController
import media.MiniPlayerMediaController
import model.SsoConfig
import navigation.MainNavigation
import navigation.UmpNavigatable
import network.NetworkChecker
import news.article.ArticleAccessor
import okhttp3.OkHttpClient
import registration.RegisterMapper
import repository.ArticleRepository
import repository.TopicFeed
import repository.TopicRepository
import request.IconsRequest
import requests.TopicRequestManager
import routing.AuthNavigation
import routing.Navigation
import schedulers.SchedulerProvider
import topic.ui.page.TopicExecutor
import topic.ui.page.TopicStoreFactory
import updates.InAppUpdates

/**
 * The app's graph, built by hand: each part is made once, wired as its constructor says, and
 * taken from here by the screens and the tests alike.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Reading analyticsConfig here builds it at startup, so the lifecycle callbacks see every
        // activity from the first one.
        registerActivityLifecycleCallbacks(AnalyticsModule.createLifecycleCallbacks(analyticsConfig))
        // This is assigned before any activity exists, because inject reads it and a lateinit read
        // before assignment throws.
        appUpdateManager = AppUpdateManagerFactory.create(this)
    }

    /**
     * Each lazy here uses Kotlin's default synchronized mode, so a part read from two threads at
     * once is still made only once.
     */
    val flavorConfig by lazy { FlavorConfig() }
    /**
     * The default scheduler provider is shared by the session manager, job manager, request
     * managers and bookmarks, and BookmarksFragment reads its io and ui schedulers.
     */
    val schedulerProvider: SchedulerProvider by lazy { SchedulerProvider.Default() }
    val deviceConfig by lazy { DeviceConfig(this) }

    /**
     * One HTTP client is shared by the remote service, the icons request, Instagram and comments,
     * so they share its connection pool.
     */
    val okHttpClient by lazy { OkHttpClient() }
    val remoteService: RemoteService.Endpoints by lazy {
        RemoteService.create(flavorConfig.serverUrl, okHttpClient)
    }
    /**
     * Passed to the TACO helper and to the article, content, author, tweet and config sync parts
     * below.
     */
    val mirrorDatabaseHelper by lazy { MirrorDatabaseHelper(this) }
    /**
     * Shared by the icons processor, both request managers, the topic feed and the account
     * executor.
     */
    val configurationStorage by lazy { ConfigurationStorage(this) }
    /**
     * Shared by both topic data stores, the topics processor, the top stories updater, the topic
     * request manager and the topic repository.
     */
    val tacoHelper by lazy { TacoHelper(mirrorDatabaseHelper) }
    val onboardingHelper by lazy { OnboardingHelper() }
    val topicsListDataStore by lazy { TopicsListDataStore(tacoHelper) }
    val topicDataStore by lazy { TopicDataStore(tacoHelper) }
    /**
     * The top stories count is passed as a lambda, so the count is read from the flavor config
     * each time the updater calls it, not when the graph is built.
     */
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

    // Sign-in
    val ssoConfig by lazy { SsoConfig(flavorConfig, packageName) }
    /**
     * One mapper turns failures into the messages the sign-in screens show. It is shared by the
     * auth repository, session manager, credentials, the sign-in executors and the username and
     * account view models.
     */
    val errorMapper by lazy { ErrorMapper(this) }
    /**
     * Token storage shared by the auth repository, session manager, credentials and username view
     * model; clearing a session clears it.
     */
    val ssoTokenUtil by lazy { SsoTokenUtil(this) }
    val ssoNoticeStorage by lazy { SsoNoticeStorage.Pending() }
    /**
     * The sign-in endpoints use the news server's base URL. One endpoints object serves both the
     * social providers repository and the auth repository.
     */
    val loginRadiusEndpoints by lazy { LoginRadiusRemoteService.endpoints(flavorConfig.serverUrl) }
    val authRepository by lazy {
        AuthRepository.AuthRepositoryImpl(
            this, ssoConfig, SocialProvidersRepository(loginRadiusEndpoints, flavorConfig.publicationName),
            RegisterMapper.Form, loginRadiusEndpoints, errorMapper, ssoTokenUtil
        )
    }
    /**
     * The session manager gets most of its services as lambdas or small objects over the auth
     * repository and token util. Each call therefore reaches these shared instances at the moment
     * it is made.
     */
    val ssoRepository: SsoRepository by lazy {
        SsoSessionManager(
            profileStorage = DeviceSsoSessionStore(this),
            clearSessionService = ClearSessionService { ssoTokenUtil.clear() },
            forgotPasswordService = ForgotPasswordRepository(errorMapper),
            userValidationService = UserValidationService { authRepository.fetchProfile() },
            ssoNoticeStorage = ssoNoticeStorage,
            accountVerificationService = object : AccountVerificationService {
                // Verifying and resending are handed to the auth repository unchanged.
                override fun verify(token: String) = authRepository.verifyAccount(token)
                override fun resendVerification(email: String) = authRepository.resendVerificationEmail(email)
            },
            authRepository = authRepository,
            context = this,
            ssoTokenUtil = ssoTokenUtil,
            refreshTokenService = RefreshTokenService { authRepository.refreshTokens() },
            schedulerProvider = schedulerProvider
        )
    }

    // Sign-in screens: each screen makes its store or view model from these when it opens
    val storeFactory: StoreFactory by lazy { DefaultStoreFactory() }
    /**
     * One credentials object is used by the login or register store both to observe and to start
     * social logins.
     */
    val loginCredentials by lazy { LoginRadiusLoginCredentials(authRepository, ssoTokenUtil, errorMapper) }
    /**
     * It holds the origin that the login or register screen reads when it opens, and it is the
     * same instance inject gives the main activity.
     */
    val authNavigation by lazy { AuthNavigation(authRepository, ssoRepository) }
    val navigation by lazy { Navigation(authNavigation, topicRepository) }
    /**
     * Each call makes a new factory and executor, so each email login store gets its own.
     */
    internal fun loginEmailStoreFactory() = LoginEmailStoreFactory(
        storeFactory, LoginEmailExecutor(authNavigation, navigation, analyticsTracker, Dispatchers.Main, Dispatchers.IO)
    )
    /**
     * The fragment calls this for each view it creates, so its store gets an executor of its own.
     */
    fun loginOrRegisterStoreFactory() = LoginOrRegisterStoreFactory(
        storeFactory,
        LoginOrRegisterExecutor(
            authRepository, errorMapper, ssoRepository, analyticsTracker, authNavigation, navigation,
            Dispatchers.Main, Dispatchers.IO
        )
    )
    /**
     * It takes the io dispatcher before the main one, the reverse of the order the other
     * constructors here use.
     */
    fun usernameViewModel() = UsernameViewModel(ssoRepository, ssoTokenUtil, errorMapper, Dispatchers.IO, Dispatchers.Main)

    // My account screen: its view model is made when the screen opens; dev mode is on in debuggable builds
    val appPreferences by lazy { AppPreferences(this) }
    /**
     * A new executor on each call. Dev mode tests the FLAG_DEBUGGABLE bit: flags with that bit set
     * give a non-zero result, so dev mode is true. The app name and version are read at the time
     * of the call.
     */
    fun myAccountViewModel() = MyAccountViewModel(
        MyAccountExecutor(
            ssoRepository, authNavigation, errorMapper, appPreferences, configurationStorage,
            DevMode(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0),
            AppInfo(getString(R.string.app_name), flavorConfig.getVersion()), Dispatchers.Main, Dispatchers.IO
        )
    )

    // Articles and their contents
    val articleHelper by lazy { ArticleHelper(mirrorDatabaseHelper) }
    val contentTypeHelper by lazy { ContentTypeHelper(mirrorDatabaseHelper) }
    val photoGalleryContentTypeHelper by lazy { PhotoGalleryContentTypeHelper(mirrorDatabaseHelper) }
    val galleryImageContentTypeHelper by lazy { GalleryImageContentTypeHelper(mirrorDatabaseHelper) }
    val contentMapper by lazy { ContentMapper() }
    /**
     * Uses RemoteService.moshi, as the tweet parser does.
     */
    val articleContentCache by lazy { ArticleContentCache(RemoteService.moshi) }
    val articleContentDataStore by lazy { ArticleContentDataStore(contentTypeHelper) }
    val topicArticlesDataStore by lazy { TopicArticlesDataStore(articleHelper) }
    val instagramEmbedRepository by lazy {
        InstagramEmbedRepository(
            InstagramRemoteService.create(flavorConfig.instagramUrl, okHttpClient),
            mirrorDatabaseHelper, contentTypeHelper, flavorConfig
        )
    }
    /**
     * Needs every article and content part above, so reading the job manager or article processor
     * builds all of them.
     */
    val remoteContentProcessor by lazy {
        RemoteContentProcessor(
            mirrorDatabaseHelper, articleHelper, instagramEmbedRepository, photoGalleryContentTypeHelper,
            galleryImageContentTypeHelper, contentTypeHelper, contentMapper, articleContentCache,
            articleContentDataStore, topicArticlesDataStore, CrashlyticsLogger()
        )
    }
    val contentJobManager by lazy { ContentJobManager(remoteContentProcessor, schedulerProvider) }
    val remoteArticleProcessor by lazy {
        RemoteArticleProcessor(
            articleHelper, contentTypeHelper, photoGalleryContentTypeHelper, galleryImageContentTypeHelper,
            contentMapper, contentJobManager, articleContentCache, flavorConfig
        )
    }
    val remoteArticleLoader by lazy {
        RemoteArticleLoader(remoteService, articleHelper, mirrorDatabaseHelper, remoteArticleProcessor)
    }
    val articleRequestManager: ArticleRequestManager by lazy {
        ArticleRequestManager.Impl(remoteArticleLoader, schedulerProvider, configurationStorage, flavorConfig)
    }
    /**
     * Reading this builds the request manager, loader, processors, job manager and content parts
     * above it, through its constructor arguments.
     */
    val articleRepository: ArticleRepository by lazy {
        ArticleAccessor(
            articleRequestManager, topicArticlesDataStore, articleContentDataStore, articleHelper, contentTypeHelper,
            photoGalleryContentTypeHelper, instagramEmbedRepository, contentJobManager, remoteContentProcessor,
            schedulerProvider
        )
    }

    // Authors and tweets
    val authorHelper by lazy { AuthorHelper(mirrorDatabaseHelper) }
    /**
     * Author bios come from their own repository over the remote service and the author helper.
     */
    val authorBioRequestManager by lazy {
        AuthorBioRequestManager(
            AuthorBioRepository(remoteService, authorHelper), schedulerProvider, configurationStorage, flavorConfig
        )
    }
    val tweetParser by lazy { TweetJsonParser(mirrorDatabaseHelper, contentTypeHelper, flavorConfig, RemoteService.moshi) }

    // Analytics: one Firebase repository and one ChartbeatManager, handed on to every tracker
    val analyticsConfig by lazy { AnalyticsConfig() }
    val advertisingIdRepository by lazy { AdvertisingIdRepository(this) }
    /**
     * Reading the Firebase repository also builds the session manager, since it is passed in.
     */
    val firebaseAnalyticsRepository by lazy {
        AnalyticsModule.createFirebaseRepository(this, analyticsConfig, flavorConfig, advertisingIdRepository, ssoRepository)
    }
    val chartbeatManager by lazy { AnalyticsModule.createChartbeatManager(this, analyticsConfig, flavorConfig) }
    /**
     * The trackers are built from the same Firebase repository and Chartbeat manager; the shortcut
     * tracker gets the Firebase repository alone.
     */
    val analyticsTracker by lazy {
        AnalyticsModule.createAnalyticsTracker(firebaseAnalyticsRepository, chartbeatManager, advertisingIdRepository)
    }
    val pageViewTracker by lazy { AnalyticsModule.createPageViewTracker(firebaseAnalyticsRepository, chartbeatManager) }
    val eventTracker by lazy { AnalyticsModule.createEventTracker(firebaseAnalyticsRepository, chartbeatManager) }
    val topicTracker by lazy {
        AnalyticsModule.createTopicTracker(firebaseAnalyticsRepository, chartbeatManager)
    }
    val shortcutTracker by lazy { AnalyticsModule.createShortcutTracker(firebaseAnalyticsRepository) }

    // Bookmarks
    val bookmarksDatabase by lazy { BookmarksModule.provideBookmarksDatabase(this) }
    /**
     * Built over the bookmarks database, the article repository and the session manager, so the
     * first read builds all three.
     */
    val bookmarksRepository: SolriRaSource by lazy {
        BookmarksModule.createBookmarksRepository(bookmarksDatabase, articleRepository, ssoRepository, schedulerProvider)
    }

    // Topics and the single topic screen
    val remoteConfig by lazy { RemoteConfig(this, remoteService) }
    val topicFeed by lazy { TopicFeed(configurationStorage) }
    val topicRequestManager by lazy {
        TopicRequestManager(tacoHelper, remoteService, mirrorDatabaseHelper, articleHelper, remoteArticleProcessor, articleRepository)
    }
    /**
     * The topics module's implementation behind the TopicRepository type. The followed content
     * presenter, navigation and both topic executors share this one instance.
     */
    val topicRepository: TopicRepository by lazy {
        topics.TopicRepository(
            topicRequestManager, topicDataStore, topicsListDataStore, tacoHelper, schedulerProvider, flavorConfig,
            topicFeed, remoteConfig
        )
    }

    /** A new executor for each single topic store. */
    internal fun singleTopicExecutor() = SingleTopicExecutor(
        topicFeed, topicRepository, ssoRepository, shortcutTracker, topicTracker, Dispatchers.Main, Dispatchers.IO
    )

    // The main screen: its injected fields, set by BaseActivity before it is created
    /** Play's in-app update manager (a test may put Play's FakeAppUpdateManager here). */
    lateinit var appUpdateManager: AppUpdateManager
    /**
     * One consent service is shared by each UmpNavigatable that inject creates.
     */
    val consentService by lazy { ConsentService(this) }
    val mainNavigation by lazy { MainNavigation() }

    /**
     * Sets the activity's fields from the graph. The shared parts are the same instances on every
     * call, while the consent navigator, the update helper and the media controller are made anew
     * for each activity.
     */
    fun inject(activity: MainActivity) {
        activity.linkDispatcherDelegate = linkDispatcherDelegate
        activity.authNavigation = authNavigation
        activity.mainNavigation = mainNavigation
        activity.umpNavigatable = UmpNavigatable(activity, consentService)
        activity.inAppUpdates = InAppUpdates(activity, appUpdateManager)
        // The mini player controller is used when podcasts are enabled, the browser controller
        // otherwise.
        activity.mediaController =
            if (flavorConfig.isPodcastsEnabled()) MiniPlayerMediaController(activity, activity) else BrowserMediaController(activity)
        activity.ioContext = Dispatchers.IO
    }

    // Article screen and links
    val networkChecker by lazy { NetworkChecker(this) }
    /**
     * One delegate, handed to every main activity through inject.
     */
    val linkDispatcherDelegate by lazy { LinkDispatcherDelegate() }

    /** A new one for each article screen: it keeps the one request its screen awaits. */
    internal fun articleWrapperDeepLinkDelegate() = ArticleWrapperDeepLinkDelegate(
        Dispatchers.Main, Dispatchers.IO, networkChecker, articleRepository, pageViewTracker, flavorConfig
    )

    /** Discover: a new presenter for each followed content fragment. */
    internal fun followedContentPresenter() =
        FollowedContentPresenter(storeFactory, topicRepository, Dispatchers.Main.immediate, Dispatchers.IO)

    // Topic pages: each page's store gets a new executor
    val commentsRepository by lazy { CommentsRepository(flavorConfig.commentsUrl, okHttpClient) }
    val advertsRepository by lazy { AdvertsRepository() }
    /**
     * A new executor on each call, over the graph's shared topic, article, comments, session,
     * bookmarks and tracking parts.
     */
    internal fun topicExecutor() = TopicExecutor(
        topicRepository, articleRepository, commentsRepository, ssoRepository, bookmarksRepository, eventTracker,
        advertsRepository, networkChecker, flavorConfig, deviceConfig, remoteConfig, topicTracker,
        Dispatchers.Main, Dispatchers.IO
    )
    /**
     * Passes ::topicExecutor instead of calling it, so no executor is made until the factory
     * invokes it.
     */
    internal fun topicStoreFactory() = TopicStoreFactory(storeFactory, ::topicExecutor)
}
