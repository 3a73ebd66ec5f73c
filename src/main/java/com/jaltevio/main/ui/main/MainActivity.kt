/*
 * Runs the app's main screen. It inflates the layout, ties the bottom navigation to the nav host,
 * and passes lifecycle calls on to the media controller and the in-app update helper. Intents,
 * touches and refreshes become MainEvent values, which are pushed through a publish subject that
 * observers reach via subscribe. mainViewModel is bound with this activity in onCreate, and a
 * Bootstrap side effect then sets up the mini player, bookmarks tab, rating prompt, navigation
 * helpers and notification permission. The mini player's visibility is kept under one bundle key,
 * which both onCreate and onRestoreInstanceState read back.
 */
@file:OptIn(InternalMviKotlinApi::class)

package com.jaltevio.main.ui.main

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.IdRes
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.RecyclerView.RecycledViewPool
import callbacks.UpdateCallbacks
import checks.InstanceChecks
import com.arkivanov.essenty.lifecycle.essentyLifecycle
import com.arkivanov.mvikotlin.core.rx.Disposable
import com.arkivanov.mvikotlin.core.rx.Observer
import com.arkivanov.mvikotlin.core.rx.internal.PublishSubject
import com.arkivanov.mvikotlin.core.rx.internal.Subject
import com.arkivanov.mvikotlin.core.utils.internal.InternalMviKotlinApi
import com.google.android.material.appbar.AppBarLayout
import com.jaltevio.main.R
import com.jaltevio.topic.ui.pager.TopicsPagerFragment
import com.jaltevio.topic.ui.single.SingleTopicActivity
import databinding.MainBinding
import deeplinks.FlowRouter
import events.Analytics
import events.AnalyticsEvent
import events.CoAppEvent
import extensions.hide
import extensions.show
import host.MiniPlayerListener
import host.PlaybackHost
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import links.LinkDispatcherDelegate
import logging.Logger
import media.MediaController
import media.MiniPlayerCapable
import miniplayer.MiniPlayerFragment
import navigation.MainNavigation
import navigation.UmpNavigatable
import permissions.Permissions
import progress.ProgressListener
import rating.Rating
import routing.ActivityRouter
import routing.AuthNavigation
import startup.StartupViewModel
import toolbar.ToolbarBinder
import toolbar.ToolbarBinderImpl
import topics.TopicPage
import updates.InAppUpdates
import viewtypes.ViewTypeCounts
import widgets.MiniPlayerAnimator
import widgets.SnackbarPresenter
import podcast.R as PodcastR
import routing.R as RoutingR
import updates.R as UpdatesR

/**
 * Acts as the host for playback, the mini player, progress, topic updates, consent navigation and
 * in-app updates. Each interface is served by routing calls to the binding, the snackbar presenter
 * or the event relay.
 */
class MainActivity : BaseActivity(),
    MiniPlayerListener,
    PlaybackHost,
    ProgressListener,
    UpdateCallbacks,
    UmpNavigatable.Listener,
    InAppUpdates.Listener {

    /**
     * These collaborators are set from outside. onCreate reads mediaController, inAppUpdates and
     * ioContext before doing anything else, so they must all be assigned before the activity is
     * created, or Kotlin throws on first access.
     */
    lateinit var linkDispatcherDelegate: LinkDispatcherDelegate
    lateinit var authNavigation: AuthNavigation
    lateinit var mainNavigation: MainNavigation
    lateinit var umpNavigatable: UmpNavigatable
    lateinit var inAppUpdates: InAppUpdates
    lateinit var mediaController: MediaController
    lateinit var ioContext: CoroutineDispatcher

    /**
     * Built without locking. It is first read by setContentView in onCreate, so every later read
     * gets the same inflated binding, including the one in setupUi's background coroutine.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        MainBinding.inflate(layoutInflater)
    }
    private val startupViewModel: StartupViewModel by viewModels()
    private val mainViewModel: MainViewModel by viewModels()
    private val activityRouter = ActivityRouter()
    private val toolbarBinder: ToolbarBinder = ToolbarBinderImpl()

    /**
     * Runs while the object is being constructed, before any lifecycle callback.
     */
    init {
        InstanceChecks.check(this)
    }

    /**
     * Being a publish subject, it keeps no past events. An observer only sees events dispatched
     * after it subscribed.
     */
    private val eventRelay: Subject<MainEvent> = PublishSubject()

    /**
     * Stays null until bootstrap adds the fragment. Every use is null-guarded, so showing or
     * hiding before then changes nothing on the fragment.
     */
    private var miniPlayerFragment: MiniPlayerFragment? = null
    /**
     * Created in onCreate and cleared in onDestroy. Between those points getRecycledViewPool hands
     * out this shared pool.
     */
    private var recycledViewPool: RecycledViewPool? = null
    /**
     * Holds the latest vertical offset of the app bar. It is 0 when the bar is fully expanded and
     * turns negative as it collapses. onTopicUpdated uses it to position the new-articles button.
     */
    private var scrollOffset: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSplashScreen()
        // Accessing the view model creates it before the content is set.
        startupViewModel
        setContentView(binding.root)

        // On a fresh launch the bundle is null, so this is false. After recreation it is whatever
        // saveMiniPlayerState stored.
        val showMiniPlayer = savedInstanceState?.getBoolean(KEY_MINI_PLAYER, false)
            ?: false
        recycledViewPool = createRecycledViewPool()
        setupInAppUpdates()
        // Paired with destroy in onDestroy. start and stop follow onStart and onStop in the same
        // way.
        mediaController.create()

        val navHost = supportFragmentManager.findFragmentById(R.id.frMainNavHost)
            as NavHostFragment
        val navController = navHost.navController
        binding.bnvMain.setupWithNavController(navController)
        // The router gets the same nav controller that drives the bottom navigation.
        activityRouter.attach(navController)

        mainViewModel.bind(this, essentyLifecycle(), showMiniPlayer)
        // After the nav host is set up, so the tab chosen from the intent navigates to its flow,
        // and after the view model is bound, so it gets that flow's event.
        setupUi(savedInstanceState)
        // A view intent at launch is handed to the link dispatcher only after the UI and
        // navigation are set up.
        if (intent.action == Intent.ACTION_VIEW) {
            linkDispatcherDelegate.open(this, intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The update listener is cleared before the helper is destroyed, so no callback reaches
        // this activity during teardown.
        destroyInAppUpdates()
        mediaController.destroy()
        recycledViewPool = null
    }

    override fun onStart() {
        super.onStart()
        mediaController.start()
    }

    /**
     * Handles an intent delivered to the running activity. A view intent goes to the link
     * dispatcher. Any other intent reselects the tab from its extras and, when FlowRouter agrees,
     * dispatches the matching OpenFlow event. Unlike setupNavigation, this runs whether or not
     * state was saved.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == Intent.ACTION_VIEW) {
            linkDispatcherDelegate.open(this, intent)
        } else {
            val flowId = flowIdFromExtras(intent.extras)
            binding.bnvMain.selectedItemId = flowId
            if (shouldOpenFlow(intent)) {
                navigateToFlow(flowId)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        mediaController.stop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log("#onActivityResult reqCode=$requestCode, result=$resultCode")
        // The result goes to the update helper first and then to the visible topic page, if there
        // is one. Analytics tracking runs afterwards in a coroutine.
        inAppUpdates.onActivityResult(requestCode, resultCode)
        currentTopicPage()?.onActivityResult(requestCode, resultCode, data)
        lifecycleScope.launch {
            Analytics.track(
                AnalyticsEvent.ActivityResult(requestCode, resultCode, data)
            )
            // The social sign-in dialog's answer, for the sign-in screens
            if (requestCode == AuthNavigation.SOCIAL_LOGIN) {
                // The status defaults to 0 when the extra is missing or when data is null.
                Analytics.track(CoAppEvent.LoginDialogActivityResult(resultCode, data?.getIntExtra("status", 0) ?: 0, data))
            }
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key press on this activity emits a UserInteraction event.
        dispatchEvent(MainEvent.UserInteraction)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveMiniPlayerState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Only the container view is made visible here. The fragment itself is not shown until
        // showPlaybackControls runs.
        restoreMiniPlayer(savedInstanceState)
    }

    override fun getRecycledViewPool(): RecycledViewPool? = recycledViewPool

    fun setRecycledViewPool(pool: RecycledViewPool?) {
        recycledViewPool = pool
    }

    override fun onDownloadCompleted() {
        Logger.log("#onDownloadCompleted")
        // Offers to install the downloaded update. Tapping the action calls completeUpdate on the
        // helper.
        showSnackbarWithAction(
            getString(UpdatesR.string.snackbar_download_completed_message),
            getString(UpdatesR.string.snackbar_download_completed_btn)
        ) { inAppUpdates.completeUpdate() }
    }

    override fun onImmediateUpdateCancelled() {
        Logger.log("#onImmediateUpdateCancelled")
        // Closes the task and removes it from recents, so the app does not go on running without
        // the required update.
        finishAndRemoveTask()
    }

    override fun onFlexibleUpdateCancelled() {
        Logger.log("#onFlexibleUpdateCancelled")
    }

    override fun onProgressUpdate(current: Long, total: Long) {
        Logger.log("#onProgressUpdate: %s out of %s.", current, total)
    }

    /**
     * Does nothing when the fragment is already visible or has not been added yet. Otherwise it
     * shows the fragment, makes the card visible at full alpha and, if animated, resets alpha to 0
     * before growing the card to the mini player height dimension.
     */
    private fun showPlaybackControls(isAnimated: Boolean) {
        Logger.log("showPlaybackControls")
        if (miniPlayerFragment?.isVisible == true) {
            return
        }
        miniPlayerFragment?.let { fragment ->
            supportFragmentManager.beginTransaction()
                .show(fragment)
                .commitAllowingStateLoss()
            with(binding.mcvPodcastsMiniPlayer) {
                mcvMiniPlayer.visibility = View.VISIBLE
                fadeInView(mcvMiniPlayer)
            }
            if (isAnimated) {
                binding.mcvPodcastsMiniPlayer.mcvMiniPlayer.alpha = 0f
                MiniPlayerAnimator.animateHeight(
                    binding.mcvPodcastsMiniPlayer.mcvMiniPlayer,
                    resources.getDimensionPixelSize(PodcastR.dimen.podcast_mini_player_height)
                )
            }
        }
    }

    override fun onModelChanged(model: MainContract.Model) {
        render(model)
    }

    fun render(model: MainContract.Model) {
    }

    fun handleSideEffect(sideEffect: MainContract.SideEffect) {
        // Bootstrap is the only side effect type. Its flags are passed to bootstrap unchanged.
        when (sideEffect) {
            is MainContract.SideEffect.Bootstrap -> {
                bootstrap(
                    shouldShowMiniPlayer = sideEffect.shouldShowMiniPlayer,
                    shouldShowBookmarksMenu = sideEffect.shouldShowBookmarksMenu,
                    shouldShowRateDialog = sideEffect.shouldShowRateDialog,
                    shouldHandlePermanentStates = sideEffect.shouldHandlePermanentStates,
                    shouldHandleTransientStates = sideEffect.shouldHandleTransientStates
                )
            }
        }
    }

    /**
     * Maps a tab id to the flow event. Any id other than my news or discover, including an unknown
     * one, maps to BOOKMARKS_OPENED.
     */
    private fun navigateToFlow(@IdRes flowId: Int) {
        val flow = when (flowId) {
            RoutingR.id.myNewsFlow -> MainContract.Flow.MY_NEWS_OPENED
            RoutingR.id.discoverFlow -> MainContract.Flow.DISCOVER_OPENED
            R.id.bookmarksFlow -> MainContract.Flow.BOOKMARKS_OPENED
            else -> MainContract.Flow.BOOKMARKS_OPENED
        }
        dispatchEvent(MainEvent.OpenFlow(flow))
    }

    override fun onRefresh() {
        dispatchEvent(MainEvent.Refresh)
    }

    private fun setupUi(savedInstanceState: Bundle?) {
        // The root view check runs on the injected ioContext dispatcher, off the main thread,
        // while toolbar, navigation and topic button setup continue on the calling thread.
        lifecycleScope.launch(ioContext) {
            RootViewChecker.check(binding.root.rootView)
        }
        setupToolbar()
        setupNavigation(savedInstanceState)
        setupTopicButton()
    }

    private fun setupToolbar() {
        // Installs the inflated toolbar as the support action bar and hides its title once the
        // theme is applied.
        toolbarBinder.bind(
            appBarLayout = binding.ablMain,
            onToolbarInflated = { setSupportActionBar(it) },
            onThemeApplied = { supportActionBar?.setDisplayShowTitleEnabled(false) }
        )
    }

    private fun saveMiniPlayerState(outState: Bundle) {
        // Stores true only when the fragment exists and is visible. A null fragment stores false.
        outState.putBoolean(KEY_MINI_PLAYER, miniPlayerFragment?.isVisible == true)
    }

    private fun restoreMiniPlayer(savedInstanceState: Bundle?) {
        val showMiniPlayer = savedInstanceState?.getBoolean(KEY_MINI_PLAYER, false) ?: false
        if (showMiniPlayer) {
            binding.mcvPodcastsMiniPlayer.mcvMiniPlayer.visibility = View.VISIBLE
        }
    }

    /**
     * Runs only on first creation. After recreation the bundle is non-null, so the intent's tab is
     * not applied again.
     */
    private fun setupNavigation(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val flowId = flowIdFromExtras(intent.extras)
            binding.bnvMain.selectedItemId = flowId
            if (shouldOpenFlow(intent)) {
                navigateToFlow(flowId)
            }
        }
    }

    private fun shouldOpenFlow(intent: Intent): Boolean = FlowRouter.shouldOpen(intent)

    private fun setupInAppUpdates() {
        // Registers before setting the listener, and destroyInAppUpdates undoes the two steps in
        // reverse order.
        inAppUpdates.register()
        inAppUpdates.setListener(this)
    }

    private fun destroyInAppUpdates() {
        inAppUpdates.setListener(null)
        inAppUpdates.destroy()
    }

    /**
     * Each view type's ordinal gets its own recycling limit. For example, a type with ordinal 2
     * and count 10 lets the pool keep up to ten spare views of that type.
     */
    private fun createRecycledViewPool(): RecycledViewPool {
        val viewPool = RecycledViewPool()
        ViewTypeCounts.all().forEach { (type, count) ->
            viewPool.setMaxRecycledViews(
                type.ordinal,
                count
            )
        }
        return viewPool
    }

    /**
     * Tracks app bar scrolling into scrollOffset. It then hands the new-articles button, a lookup
     * of the current page and the bottom margin to SingleTopicActivity, which wires up the button.
     */
    private fun setupTopicButton() {
        val offsetChangedListener =
            AppBarLayout.OnOffsetChangedListener { _, offset -> scrollOffset = offset }

        binding.ablMain.addOnOffsetChangedListener(offsetChangedListener)
        val bottomMargin = resources.getDimensionPixelSize(
            R.dimen.main_activity_new_article_button_bottom_margin
        )
        SingleTopicActivity.attachTopicButton(
            newArticlesButton = binding.includeMainTopic.btnTopicNewArticles,
            currentPage = { currentTopicPage() },
            bottomMargin = bottomMargin
        )
    }

    /**
     * Replaces whatever is in the mini player container with a new fragment. When the flag is
     * false, the fragment is added hidden. When it is true, the card is made visible, and
     * hidePlaybackControls is called before showPlaybackControls(false), so the card ends visible
     * at full alpha with the fragment shown.
     */
    private fun addMiniPlayerFragment(shouldHidePlayback: Boolean) {
        miniPlayerFragment = MiniPlayerFragment.newInstance()

        miniPlayerFragment?.let { fragment ->
            val transaction = supportFragmentManager
                .beginTransaction()
                .replace(R.id.mcvPodcastsMiniPlayer, fragment)

            if (!shouldHidePlayback) {
                transaction.hide(fragment)
            } else {
                binding.mcvPodcastsMiniPlayer.mcvMiniPlayer.visibility = View.VISIBLE
                hidePlaybackControls()
                showPlaybackControls(false)
            }

            // commit() throws once state has been saved, so the transaction is only committed
            // while it is not.
            if (!supportFragmentManager.isStateSaved) {
                transaction.commit()
            }
        }
    }

    override fun hidePlaybackControls() {
        Logger.log("hidePlaybackControls")
        // The card is set to GONE right away, while hiding the fragment goes through a transaction
        // that is allowed to lose state.
        binding.mcvPodcastsMiniPlayer.mcvMiniPlayer.visibility = View.GONE
        miniPlayerFragment?.let { fragment ->
            supportFragmentManager.beginTransaction()
                .hide(fragment)
                .commitAllowingStateLoss()
        }
    }

    override fun showMiniPlayer() {
        showPlaybackControls(false)
    }

    override fun showMiniPlayerAnimated() {
        showPlaybackControls(true)
    }

    override fun onMiniPlayerFragmentConnected() {
        Logger.log("onMiniPlayerFragmentConnected: ")
        miniPlayerFragment?.onPlaybackConnected()
    }

    /**
     * The playback host reads its media browser and playback flow straight from the media
     * controller.
     */
    override fun getMediaBrowser(): MediaBrowserCompat = mediaController.mediaBrowser()

    override fun subscribe(
        observer: Observer<MainEvent>
    ): Disposable = eventRelay.subscribe(observer)

    override fun getPlaybackFlow(): Flow<Any> = mediaController.playbackFlow()

    override fun getActivity(): Activity = this

    override fun showSnackbar(message: String) {
        // Each snackbar variant is anchored to the coordinator layout and the bottom navigation
        // view.
        SnackbarPresenter.show(binding.clMain, binding.bnvMain, message)
    }

    override fun showProgress() {
        binding.pbMainMyPrivacy.show()
    }

    override fun hideProgress() {
        binding.pbMainMyPrivacy.hide()
    }

    override fun onNewArticlesAvailable(topicKey: String) {
        // A topic reporting new articles slides the shared button in, whichever page is showing.
        MiniPlayerAnimator.animateIn(binding.includeMainTopic.btnTopicNewArticles)
    }

    /**
     * Acts only when the visible page shows the updated topic. If the app bar is collapsed, the
     * button is first pushed down by twice the offset. For example, an offset of -40 gives a
     * translationY of 80. The button is then animated out.
     */
    override fun onTopicUpdated(topicKey: String) {
        val currentPage = currentTopicPage()
        if (currentPage != null && currentPage.topicKey() == topicKey) {
            if (scrollOffset < 0) {
                binding.includeMainTopic.btnTopicNewArticles.translationY =
                    (-scrollOffset * 2).toFloat()
            }
            MiniPlayerAnimator.animateOut(binding.includeMainTopic.btnTopicNewArticles)
        }
    }

    fun showSnackbarWithAction(
        message: String,
        btnMessage: String,
        clickListener: View.OnClickListener?
    ) {
        SnackbarPresenter.showWithAction(
            binding.clMain, binding.bnvMain, message, btnMessage, clickListener
        )
    }

    override fun showSnackbarMessage(message: String) {
        SnackbarPresenter.showMessage(binding.clMain, binding.bnvMain, message)
    }

    override fun showUndoSnackbar(
        message: String,
        dismissBtnMessage: String,
        undoClickListener: View.OnClickListener
    ) {
        SnackbarPresenter.showUndo(
            binding.clMain, binding.bnvMain, message, dismissBtnMessage, undoClickListener
        )
    }

    /**
     * Assumes the nav host's first child is the topics pager. It returns null as soon as any step
     * is missing: the pager, its ViewPager, the adapter or the item id.
     */
    fun currentTopicPage(): TopicPage? {
        val navHost = supportFragmentManager.findFragmentById(R.id.frMainNavHost)
            as NavHostFragment
        val topicsPager = navHost.childFragmentManager.fragments[0] as? TopicsPagerFragment ?: return null
        val position = topicsPager.viewPager()?.currentItem ?: return null
        val pagerAdapter = topicsPager.adapter() ?: return null
        val itemId = pagerAdapter.itemIdAt(position) ?: return null
        // Pager pages are tagged with "f" followed by their item id.
        return topicsPager.childFragmentManager.findFragmentByTag("f$itemId") as? TopicPage
    }

    private fun showRateDialog() {
        // The app's label is put into both the title and the message format strings.
        val appTitle = getString(applicationInfo.labelRes)
        val rateDialogTitle = String.format(
            resources.getString(R.string.rate_title), appTitle
        )
        val rateDialogMessage = String.format(
            resources.getString(R.string.rate_message), appTitle
        )
        Rating.create(this)
            .setStars(-1)
            .setCount(30)
            .setMode(3)
            .setCancelable(false)
            .setTitle(rateDialogTitle)
            .setMessage(rateDialogMessage)
            .show()
    }

    /**
     * Steps run in a fixed order: mini player, bookmarks tab, rating, permanent navigation, the
     * consent check, transient permission, then auth navigation. The consent check and auth
     * navigation run on every bootstrap, whatever the flags.
     */
    private fun bootstrap(
        shouldShowMiniPlayer: Boolean,
        shouldShowBookmarksMenu: Boolean,
        shouldShowRateDialog: Boolean,
        shouldHandlePermanentStates: Boolean,
        shouldHandleTransientStates: Boolean
    ) {
        Logger.log(
            "bootstrap: $shouldShowMiniPlayer " +
                "$shouldShowBookmarksMenu " +
                "$shouldShowRateDialog $shouldHandlePermanentStates $shouldHandleTransientStates"
        )

        // The mini player fragment is only added when the media controller also implements
        // MiniPlayerCapable.
        if (mediaController is MiniPlayerCapable) {
            addMiniPlayerFragment(shouldShowMiniPlayer)
        }

        setBookmarksVisible(shouldShowBookmarksMenu)

        if (shouldShowRateDialog) {
            // Both the in-app rating dialog and the review request are triggered together.
            showRateDialog()
            requestAppReview()
        }

        if (shouldHandlePermanentStates) {
            mainNavigation.attach(this)
        }

        umpNavigatable.check()

        if (shouldHandleTransientStates) {
            requestNotificationPermission()
        }

        attachAuthNavigation()
    }

    /**
     * Returns early when notifications can already be posted. Otherwise it registers a permission
     * contract and launches it for POST_NOTIFICATIONS.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private fun requestNotificationPermission() {
        if (Permissions.canPostNotifications(this)) {
            return
        }

        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isPermissionGranted ->
            onPermissionResult(isPermissionGranted)
        }.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun onPermissionResult(isPermissionGranted: Boolean) {
    }

    private fun requestAppReview() {
        Rating.request(this)
    }

    private fun attachAuthNavigation() {
        authNavigation.attach(supportFragmentManager)
    }

    /**
     * Shows or hides the bookmarks item in the bottom navigation menu.
     */
    private fun setBookmarksVisible(shouldShowBookmarksMenu: Boolean) {
        binding.bnvMain.menu.findItem(R.id.bookmarksFlow)
            .isVisible = shouldShowBookmarksMenu
    }

    /**
     * Checks the extras in a fixed order: my news, then discover, then bookmarks. For example,
     * with both discover and bookmarks set to true, discover wins. Null extras, or no flag set,
     * fall back to my news.
     */
    @IdRes
    private fun flowIdFromExtras(extras: Bundle?): Int {
        if (extras == null) {
            return RoutingR.id.myNewsFlow
        }
        return when {
            extras.getBoolean(EXTRA_MY_NEWS) -> RoutingR.id.myNewsFlow
            extras.getBoolean(EXTRA_DISCOVER) -> RoutingR.id.discoverFlow
            extras.getBoolean(EXTRA_BOOKMARKS) -> R.id.bookmarksFlow
            else -> RoutingR.id.myNewsFlow
        }
    }

    private fun fadeInView(view: View?) {
        view?.alpha = 1f
    }

    fun dispatchEvent(event: MainEvent) {
        // Delivers the event to the observers subscribed at that moment.
        eventRelay.onNext(event)
    }

    companion object {

        /**
         * The first key names the saved mini player visibility. The other three are boolean intent
         * extras that choose the starting tab.
         */
        private const val KEY_MINI_PLAYER = "mini_player"
        private const val EXTRA_MY_NEWS = ".my_news"
        private const val EXTRA_DISCOVER = ".discover"
        private const val EXTRA_BOOKMARKS = ".bookmarks"
    }
}
