/*
 * Exercises the account screen against the local server. Each test may first sign up through the
 * server, then shows MyAccountFragment over a bare FragmentActivity whose fragment manager is
 * attached to authNavigation. It drives the screen through clicks, draining the main looper after
 * each one, and waits with await for asynchronous results. All view helpers resolve views inside
 * the fragment found by its tag, so show() has to run before them. The tests cover the signed-in,
 * reloaded, signed-out and unverified states, deletion with an offline failure, stored settings,
 * dev mode, and the links and dialogs.
 */
package com.jaltevio.myaccount

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.model.UserInfo
import com.jaltevio.domain.model.auth.SsoEvent.SsoEventOrigin
import com.jaltevio.main.App
import com.jaltevio.main.R
import com.jaltevio.myaccount.ui.myaccount.MyAccountFragment
import io.reactivex.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testing.LocalServer
import testing.await
import testing.signUp

@RunWith(RobolectricTestRunner::class)
class MyAccountTest {

    @get:Rule
    val server = LocalServer()
    /**
     * The Application is read once per test instance; Robolectric creates a new one for each test.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val email = "ann@example.com"
    private lateinit var activity: FragmentActivity

    /** The screen opened over an activity, as the main screen opens it. */
    @Before
    fun open() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Attaching the fragment manager lets the login action open its screen in this activity,
        // which the deletion test counts on.
        app.authNavigation.attach(activity.supportFragmentManager)
    }

    private fun show() {
        MyAccountFragment.show(activity.supportFragmentManager)
        // show() does not add the fragment synchronously, so the looper is drained until the tag
        // lookup finds it.
        await { screen() != null }
    }

    private fun signUp() = server.signUp(app, email)

    private fun screen() = activity.supportFragmentManager.findFragmentByTag(MyAccountFragment.TAG)

    private fun <T : View> find(id: Int): T = screen()!!.requireView().findViewById(id)

    private fun text(id: Int) = find<TextView>(id).text.toString()

    private fun shown(id: Int) = find<View>(id).visibility == View.VISIBLE

    private fun click(id: Int) {
        find<View>(id).performClick()
        // Draining the looper after every click lets the work the click handler posts run before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheSignedInUserReloadsItAndSignsOut() {
        signUp()
        show()
        assertEquals(app.getString(R.string.my_account_logged, "Ann", email), text(R.id.tvUser))
        // The nickname is changed on the server only; the screen still shows "Ann" until the
        // refresh button reloads the user.
        app.ssoRepository.updateNickname(app.ssoTokenUtil.accessToken(), "annie").blockingGet()
        click(R.id.btnRefresh)
        await { text(R.id.tvUser) == app.getString(R.string.my_account_logged, "annie", email) }
        // Reopened, the screen shows the reloaded user too
        activity.onBackPressedDispatcher.onBackPressed()
        // Waiting for the fragment to be gone ensures the next show() builds a new screen rather
        // than finding the old one.
        await { screen() == null }
        show()
        assertEquals(app.getString(R.string.my_account_logged, "annie", email), text(R.id.tvUser))

        click(R.id.btnLogout)
        await { text(R.id.tvUser) == app.getString(R.string.my_account_not_logged) }
        assertFalse(app.ssoRepository.isSignedIn())
        assertTrue(shown(R.id.btnLogin) && !shown(R.id.btnLogout))
    }

    @Test
    fun deletionAsksFirstReportsFailuresAndThenOffersSignIn() {
        signUp()
        val token = app.ssoTokenUtil.accessToken()
        show()
        val network = app.getSystemService(ConnectivityManager::class.java)
        // The current network info is kept so it can be restored after the offline attempt.
        val online = network.activeNetworkInfo
        // With no active network info the app sees itself offline, so the deletion fails with the
        // no-connection message and a retry button.
        shadowOf(network).setActiveNetworkInfo(null)
        click(R.id.btnDelete)
        // Deletion first asks for confirmation in an alert dialog; nothing is sent until its
        // positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { shown(R.id.btnRetry) }
        assertEquals(app.getString(R.string.trinity_mirror_error_no_connection), text(R.id.tvError))

        shadowOf(network).setActiveNetworkInfo(online)
        click(R.id.btnRetry)
        await { !shown(R.id.btnRetry) }
        click(R.id.btnDelete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { text(R.id.tvUser) == app.getString(R.string.my_account_deleted) }
        // After deletion the old token no longer fetches a profile, which shows the account was
        // removed on the server.
        assertFalse(app.authRepository.fetchProfileByToken(token).blockingGet().isSuccess)

        click(R.id.btnLogin)
        // The login action adds a second fragment on top of the account screen, and the origin it
        // records is MyAccount.
        await { activity.supportFragmentManager.fragments.size == 2 }
        assertEquals(SsoEventOrigin.MyAccount, app.authNavigation.origin)
    }

    @Test
    fun settingsAreStoredAndDevModeSwitchesTheApiEndPoint() {
        // A known article API URL is stored first, so the test can check that turning dev mode off
        // restores it.
        app.configurationStorage.setArticleApiUrl("${server.url}articles/")
        show()
        assertTrue(app.appPreferences.isNotificationsEnabled())
        click(R.id.swNotifications)
        assertFalse(app.appPreferences.isNotificationsEnabled())

        assertFalse(shown(R.id.llDevMode))
        // As in DevModeTest, 22 quick taps on the version leave dev mode off and the 23rd turns it
        // on, which also shows the dev section.
        repeat(22) { click(R.id.tvVersion) }
        assertFalse(shown(R.id.llDevMode))
        click(R.id.tvVersion)
        assertTrue(shown(R.id.llDevMode) && app.appPreferences.isDevModeEnabled())

        find<EditText>(R.id.etEndPoint).setText("${server.url}dev/")
        // The endpoint button stores the typed text as the article API URL.
        click(R.id.btnEndPoint)
        assertEquals("${server.url}dev/", app.configurationStorage.getArticleApiUrl())
        // Switching dev mode off puts back the URL stored before, hides the section and clears the
        // preference.
        click(R.id.swDevMode)
        assertEquals("${server.url}articles/", app.configurationStorage.getArticleApiUrl())
        assertFalse(shown(R.id.llDevMode) || app.appPreferences.isDevModeEnabled())
    }

    @Test
    fun labelsOpenPagesAndDialogsAndLeavingDisposesTheStore() {
        show()
        click(R.id.btnPrivacy)
        // The privacy button starts an activity whose data is the flavor's privacy URL.
        assertEquals(app.flavorConfig.privacyUrl, shadowOf(activity).nextStartedActivity.dataString)
        click(R.id.btnAbout)
        assertEquals(app.getString(R.string.my_account_version, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The cast shows the user state is held in a BehaviorSubject; having observers here means
        // the open screen subscribes to it.
        val userState = app.ssoRepository.observeUserState() as BehaviorSubject
        assertTrue(userState.hasObservers())

        activity.onBackPressedDispatcher.onBackPressed()
        await { screen() == null }
        // After the screen leaves, the subject has no observers, so its subscription was disposed.
        assertFalse(userState.hasObservers())
    }

    @Test
    fun signedOutAndUnverifiedStates() {
        show()
        assertEquals(app.getString(R.string.my_account_not_logged), text(R.id.tvUser))
        assertTrue(shown(R.id.btnLogin) && !shown(R.id.btnDelete))

        // A session saved straight into the repository reaches the open screen, which then shows
        // the unverified text with the email.
        app.ssoRepository.saveSession(UserInfo(email = email, isVerified = false))
        await { text(R.id.tvUser) == app.getString(R.string.my_account_unverified, email) }
        assertTrue(!shown(R.id.btnLogin) && shown(R.id.btnLogout))
        // Without a session token the service refuses an unverified user: a reload signs them out
        click(R.id.btnRefresh)
        await { text(R.id.tvUser) == app.getString(R.string.my_account_not_logged) }
        // The failed reload also clears the stored user, so no user data is left.
        assertNull(app.ssoRepository.getUserInfo().blockingGet().data)
    }
}
