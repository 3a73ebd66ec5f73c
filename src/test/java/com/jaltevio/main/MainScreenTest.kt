/*
 * Tests MainActivity's startup and intent handling under Robolectric, running prepareMainScreen
 * before each test while the LocalServer rule serves stubbed responses. launch builds and sets up
 * the activity from an intent and then idles the main looper. find searches the window's view tree
 * for a TextView with the exact text, and miniPlayer returns the single MiniPlayerFragment. The
 * tests cover a signed-out first launch, the bookmarks tab with one stored article, update
 * handling through a fake update manager, the mini player surviving recreation, and which intents
 * select tabs and open flows.
 */
package com.jaltevio.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.model.UserInfo
import com.arkivanov.mvikotlin.core.rx.observer
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jaltevio.main.ui.main.MainActivity
import com.jaltevio.main.ui.main.MainContract.Flow
import com.jaltevio.main.ui.main.MainContract.Model
import com.jaltevio.main.ui.main.MainEvent
import com.jaltevio.main.ui.main.MainViewModel
import com.jaltevio.myaccount.ui.myaccount.MyAccountFragment
import deeplinks.FlowRouter
import io.reactivex.schedulers.Schedulers
import miniplayer.MiniPlayerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import testing.LocalServer
import testing.prepareMainScreen
import updates.InAppUpdates

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @get:Rule
    val server = LocalServer()
    private val app = RuntimeEnvironment.getApplication() as App

    @Before
    fun bind() = prepareMainScreen()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the controller, so tests can recreate the activity or send it new intents after the
     * pending main-thread work has run.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    /**
     * Searches depth first in child order and returns the first view whose whole text matches, or
     * null if none does.
     */
    private fun MainActivity.find(text: String): View? {
        fun find(view: View): View? = if ((view as? TextView)?.text?.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(window.decorView)
    }

    /**
     * single() throws unless exactly one mini player fragment is attached.
     */
    private val MainActivity.miniPlayer get() = supportFragmentManager.fragments.filterIsInstance<MiniPlayerFragment>().single()

    @Test
    fun bootstrapAddsTheMiniPlayerAndAsksForConsentAndNotificationsWhileSignedOut() {
        // commit() writes the launch count synchronously, so the value is stored before the
        // activity starts.
        val rating = app.getSharedPreferences("rating", Context.MODE_PRIVATE).apply { edit().putInt("launches", 29).commit() }
        val activity = launch().get()
        // The rate dialog waits for its remote flag: this launch is not counted towards it
        assertEquals(29, rating.getInt("launches", 0))

        assertFalse(activity.miniPlayer.isVisible)
        // While signed out, the bookmarks tab is hidden.
        assertFalse(activity.findViewById<BottomNavigationView>(R.id.bnvMain).menu.findItem(R.id.bookmarksFlow).isVisible)
        // The consent dialog is the most recent dialog shown during launch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity).clickMenuItem(R.id.myAccount)
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(MyAccountFragment.TAG) != null)
    }

    @Test
    fun theBookmarksTabShowsTheSignedInUsersBookmarks() {
        // The article with id 7 is served at the address that setArticleApiUrl points to, and the
        // saved session makes the user signed in before the bookmark is added on the IO scheduler.
        server.put("articles/7", """{"data":{"id":7,"type":"news","attributes":{"title":"Kept story","url":"u7","checksum":"c",""" +
            """"createdDate":"2024-01-01","publishedDate":"2024-01-02","lastModifiedDate":"2024-01-03"}},"included":[]}""")
        app.configurationStorage.setArticleApiUrl("${server.url}articles/")
        app.ssoRepository.saveSession(UserInfo(userId = "u1"))
        app.bookmarksRepository.addArticle("news", "7").subscribeOn(Schedulers.io()).blockingAwait()

        val activity = launch(Intent(app, MainActivity::class.java).putExtra(".bookmarks", true)).get()
        val list = activity.findViewById<ListView>(R.id.lvBookmarks)
        // Polls up to 100 times, sleeping 20 ms and idling while the list is empty, so the load
        // gets about two seconds.
        repeat(100) { if (list.count == 0) { Thread.sleep(20); idle() } }

        assertTrue(activity.findViewById<View>(R.id.bookmarksFlow).isShown)
        // The adapter's first item is the article's title string.
        assertEquals("Kept story", list.adapter.getItem(0))
    }

    @Test
    fun aDownloadedUpdateInstallsFromTheSnackbarAndACancelledImmediateOneFinishes() {
        // The fake reports an update with version code 2 and is installed before launch, so the
        // activity uses it.
        val updates = FakeAppUpdateManager(app).apply { setUpdateAvailable(2) }
        app.appUpdateManager = updates
        val activity = launch().get()
        // The fake steps through acceptance, download start and download completion, after which
        // the activity shows a snackbar whose button starts the install.
        updates.userAcceptsUpdate()
        updates.downloadStarts()
        updates.downloadCompletes()
        idle()
        activity.find(app.getString(R.string.snackbar_download_completed_btn))!!.performClick()
        assertTrue(updates.isInstallSplashScreenVisible)

        // A cancelled result for the immediate request finishes the activity.
        shadowOf(activity).callOnActivityResult(InAppUpdates.REQUEST_IMMEDIATE, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theMiniPlayerShownStaysShownWhenTheScreenIsRecreated() {
        val controller = launch()
        controller.get().showMiniPlayer()
        idle()
        // recreate() goes through saving and restoring state, and the shown mini player must
        // survive it.
        val recreated = controller.recreate().get()
        idle()

        assertTrue(recreated.miniPlayer.isVisible)
        assertTrue(recreated.findViewById<View>(R.id.mcvPodcastsMiniPlayer).isShown)
    }

    @Test
    fun theLaunchIntentAndLaterOnesSelectTheirTabAndOpenTheFlowOnlyWhenFlowRouterSaysSo() {
        // Both extras are present, but the assertions expect my news to win, both as the model's
        // flow and as the selected tab.
        val controller = launch(Intent(FlowRouter.ACTION_OPEN_FLOW, null, app, MainActivity::class.java).putExtra(".my_news", true).putExtra(".discover", true))
        val activity = controller.get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        // The model is read by reflection from a field named "model", so renaming that field
        // breaks this test.
        assertEquals(Model(Flow.MY_NEWS_OPENED), ReflectionHelpers.getField(viewModel, "model"))
        val events = mutableListOf<MainEvent>()
        val link = "https://jaltevio.news/news/story-12"
        // Subscribing after launch leaves the launch's own events out of the list.
        activity.subscribe(observer { events += it })
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bnvMain)
        assertEquals(R.id.myNewsFlow, tabs.selectedItemId)

        // Without the open-flow action, only the tab changes, to discover even though bookmarks is
        // also present, and no OpenFlow event is emitted.
        controller.newIntent(Intent().putExtra(".discover", true).putExtra(".bookmarks", true))
        assertEquals(R.id.discoverFlow, tabs.selectedItemId)
        // With the open-flow action, the bookmarks tab is selected and OpenFlow(BOOKMARKS_OPENED)
        // is emitted.
        controller.newIntent(Intent(FlowRouter.ACTION_OPEN_FLOW).putExtra(".bookmarks", true))
        // A user interaction emits UserInteraction and is expected to raise the engagement counter
        // to 1.
        activity.onUserInteraction()
        // A view intent leaves the tab as it is and is passed on as a started activity carrying
        // the same data.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

        assertEquals(R.id.bookmarksFlow, tabs.selectedItemId)
        assertEquals(listOf(MainEvent.OpenFlow(Flow.BOOKMARKS_OPENED), MainEvent.UserInteraction), events)
        assertEquals(1, app.getSharedPreferences("chartbeat", Context.MODE_PRIVATE).getInt("engaged", 0))
        assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
    }
}
