/*
 * Drives sign-up, email verification and social sign-in in Robolectric through the real main
 * activity, starting each test from the sign-in screen that openSignIn reaches from the account
 * tab. A LocalServer rule stubs answers by path. The helpers find views on the topmost fragment,
 * click and then idle the main looper, and fill registration fields by position, so each test
 * follows the screens as they replace one another. The first test registers, is refused a second
 * registration, verifies through the mailed link and signs in up to the username dialog. The
 * second answers the provider login activity by button index and feeds its result back.
 */
package com.jaltevio.auth.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.auth.IdRes
import com.jaltevio.domain.model.auth.SsoEvent
import com.jaltevio.main.App
import com.jaltevio.main.R
import com.jaltevio.main.ui.main.MainActivity
import com.jaltevio.myaccount.ui.myaccount.MyAccountFragment
import com.loginradius.androidsdk.activity.WebLoginActivity
import java.io.File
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
import testing.LocalServer
import testing.await
import testing.prepareMainScreen

/** Sign-up and social sign-in as a user reaches them: the launcher activity, my account, its sign in. */
@RunWith(RobolectricTestRunner::class)
class MainScreenSignInTest {

    @get:Rule
    val server = LocalServer()
    private val app = RuntimeEnvironment.getApplication() as App
    private val email = "noa@example.com"
    private lateinit var activity: MainActivity

    @Before
    fun openSignIn() {
        // The app info lists exactly one provider whose endpoint is on the local server, which is
        // why answerDialog waits for a single child in the social list.
        server.put("ciam/appInfo", """{"socialSchema":{"providers":[{"name":"google","endpoint":"${server.url}google"}]}}""")
        prepareMainScreen()
        // setup() takes the activity through create, start and resume before the account menu item
        // is clicked.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.myAccount)
        click(R.id.btnLogin)
    }

    /**
     * The top screen is the last fragment in the manager's list, so it follows whichever screen
     * was added most recently.
     */
    private fun top() = activity.supportFragmentManager.fragments.last()

    /**
     * Returns null while the top fragment has no view or lacks the id, which lets await poll on
     * it.
     */
    private fun <T : View> find(id: Int): T? = top().view?.findViewById(id)

    private fun click(id: Int) {
        // Waiting first lets a screen that is still being added appear; idling afterwards runs the
        // posted work, such as fragment transactions, before the next step.
        await { find<View>(id) != null }
        find<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fields are filled by child index, so the texts must follow the order of the fields on
     * screen, for example address, password, first name, last name in children 0 to 3; a child
     * that is not an EditText throws ClassCastException.
     */
    private fun fill(vararg texts: String) = texts.forEachIndexed { i, text ->
        (find<ViewGroup>(IdRes.llRegistrationFields)!!.getChildAt(i) as EditText).setText(text)
    }

    /**
     * Reads the account screen by its tag rather than the top fragment, so it still works while
     * other screens cover it; both !! and requireView throw if that screen is gone.
     */
    private fun userShown() = activity.supportFragmentManager.findFragmentByTag(MyAccountFragment.TAG)!!
        .requireView().findViewById<TextView>(R.id.tvUser).text.toString()

    @Test
    fun aNewAddressRegistersVerifiesSignsInAndChoosesAUsername() {
        server.put("sso/sott", """{"sott":"s1"}""")
        server.put("sso/consents", """{"events":[],"consentOptionIds":[]}""")
        // Subscribing before registration records the LoggedIn event that registration emits.
        val events = app.ssoRepository.ssoEvents().test()
        click(IdRes.btnEmailRegistration)
        fill(email, "pw1", "Noa", "Berg")
        click(IdRes.btnRegister)
        // The registered user is the session's, tracked and signed in unverified; the email sign-in has the address
        await { find<EditText>(IdRes.evPassword) != null }
        assertEquals(email, find<EditText>(IdRes.evEmail)!!.text.toString())
        // The cast throws if the last event is not LoggedIn.
        assertEquals(false, (events.values().last() as SsoEvent.LoggedIn).userInfo!!.isVerified)
        assertEquals(app.getString(R.string.my_account_unverified, email), userShown())

        // A second registration of the address is refused on the screen
        activity.onBackPressedDispatcher.onBackPressed()
        click(IdRes.btnEmailRegistration)
        fill(email, "pw2", "Noa", "Berg")
        click(IdRes.btnRegister)
        await { find<TextView>(IdRes.tvNote)!!.text == "The email is already registered" }
        activity.onBackPressedDispatcher.onBackPressed()

        // The mailed link verifies the address, then the email sign-in ends in the username dialog
        val link = File(app.filesDir, "loginradius-mail/$email").readLines().single()
        // Blocking here keeps verification ahead of the sign-in that follows.
        app.authRepository.verifyAccount(link.substringAfterLast('=')).blockingFirst()
        // The first click on this id opens the email sign-in screen, and the click at 97 submits
        // it.
        click(IdRes.btnSignIn)
        find<EditText>(IdRes.evEmail)!!.setText(email)
        find<EditText>(IdRes.evPassword)!!.setText("pw1")
        click(IdRes.btnSignIn)
        // There is no await here, because the idle inside the previous click is expected to have
        // shown the username input.
        find<EditText>(IdRes.jaltevio_input_text)!!.setText("noa_writes")
        click(IdRes.sso_username_save_button)
        await { top() is MyAccountFragment && userShown() == app.getString(R.string.my_account_logged, "noa_writes", email) }
    }

    @Test
    fun aProvidersDialogSignsInAndItsCancelLeavesTheUserSignedOut() {
        File(app.filesDir, "loginradius-providers").mkdirs()
        File(app.filesDir, "loginradius-providers/google").writeText("""{"email":"$email","firstName":"Noa","lastName":"Berg"}""")
        // Clicks the only provider button, then builds the login activity from the request the
        // main activity started. It clicks the child at the given index in the content root and
        // returns that activity's result code and intent to the main activity.
        fun answerDialog(button: Int) {
            await { find<LinearLayout>(IdRes.llSocial)?.childCount == 1 }
            find<LinearLayout>(IdRes.llSocial)!!.getChildAt(0).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            val dialog = Robolectric.buildActivity(WebLoginActivity::class.java, request.intent).setup().get()
            (dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(button).performClick()
            shadowOf(activity).receiveResult(request.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
            shadowOf(Looper.getMainLooper()).idle()
        }

        answerDialog(2) // Cancel
        // Cancelling must leave no session and no note on the screen.
        assertFalse(app.ssoRepository.isSignedIn())
        assertEquals("", find<TextView>(IdRes.tvNote)!!.text.toString())

        answerDialog(1) // Sign in
        await { userShown() == app.getString(R.string.my_account_logged, "Noa", email) }
        // The sign-in screens count as closed once no fragment view still holds the social list.
        await { activity.supportFragmentManager.fragments.none { it.view?.findViewById<View>(IdRes.llSocial) != null } }
        // A user without a nickname is asked for one
        assertTrue(top().view?.findViewById<View>(IdRes.jaltevio_input_text) != null)
    }
}
