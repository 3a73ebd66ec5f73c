/*
 * Tests the auth screens and their stores without the main activity. attach builds a bare
 * FragmentActivity and gives its fragment manager to authNavigation, so the sign-in screens land
 * there and screens() and top() can read them. The tests cover a full email login through the
 * views, and the email login store's states with errors captured by a wrapped analytics tracker
 * and a planted Timber tree. They also cover the login-or-register store's labels, errors and
 * navigation, and the order of the username view model's states. signUp registers the fixed
 * address on the LocalServer, and providers stubs the app info's provider list.
 */
package com.jaltevio.auth.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.analytics.api.AnalyticsTracker
import app.auth.IdRes
import com.arkivanov.mvikotlin.core.rx.observer
import com.jaltevio.auth.ui.loginemail.LoginEmailExecutor
import com.jaltevio.auth.ui.loginemail.LoginEmailStore
import com.jaltevio.auth.ui.loginemail.LoginEmailStoreFactory
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStore
import com.jaltevio.auth.ui.username.UsernameViewModel.UiState
import com.jaltevio.domain.model.auth.LoginParams
import com.jaltevio.domain.model.auth.SsoEvent
import com.jaltevio.main.App
import events.Analytics
import events.CoAppEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R
import testing.LocalServer
import testing.await
import testing.signUp
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {

    @get:Rule
    val server = LocalServer()
    private val app = RuntimeEnvironment.getApplication() as App
    private val email = "ann@example.com"
    private val origin = SsoEvent.SsoEventOrigin.Puzzle
    private lateinit var activity: FragmentActivity

    private fun signUp() = server.signUp(app, email)

    /**
     * Builds the provider array joined by ", ". With no names it is empty; providers("google")
     * gives a single entry whose endpoint is the server url followed by "google".
     */
    private fun providers(vararg names: String) = server.put(
        "ciam/appInfo",
        """{"socialSchema":{"providers":[${names.joinToString { """{"name":"$it","endpoint":"${server.url}$it"}""" }}]}}"""
    )

    /**
     * Each test that shows screens calls this before startLogin, so the screens are added to this
     * activity's manager.
     */
    private fun attach() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        app.authNavigation.attach(activity.supportFragmentManager)
    }

    private fun screens() = activity.supportFragmentManager.fragments

    /**
     * Throws if there are no screens, because last() is called on an empty list, or if the top
     * screen has no view.
     */
    private fun <T : View> top(id: Int) = screens().last().requireView().findViewById<T>(id)

    @Test
    fun emailLoginSignsInThroughTheScreensAndClosesThem() {
        signUp()
        // The nickname is set before login, so the flow ends without asking for one.
        app.ssoRepository.updateNickname(app.ssoTokenUtil.accessToken(), "annie").blockingGet()
        providers()
        val events = app.ssoRepository.ssoEvents().test()
        attach()
        app.authNavigation.startLogin(origin)
        // A count of one screen marks the chooser, and a count of two marks the email sign-in
        // above it.
        await { screens().size == 1 }
        top<TextView>(IdRes.btnSignIn).performClick()
        await { screens().size == 2 }
        top<EditText>(IdRes.evEmail).setText(email)
        top<EditText>(IdRes.evPassword).setText("pw1")
        top<TextView>(IdRes.btnSignIn).performClick()

        // The sign-in screens close; a user with a nickname is not asked for one
        await { screens().isEmpty() }
        // single() also checks that exactly one event was emitted.
        assertEquals(origin, (events.values().single() as SsoEvent.LoggedIn).origin)
        // The engagement counter stored in preferences is expected to read 1 after this one login.
        assertEquals(1, app.getSharedPreferences("chartbeat", Context.MODE_PRIVATE).getInt("engaged", 0))
    }

    @Test
    fun emailLoginShowsItsParametersReportsErrorsAndOpensForgotPassword() {
        signUp()
        attach()
        val codes = mutableListOf<Int>()
        // Kotlin delegation forwards every tracker call to the app's tracker except trackSsoError,
        // which only records the code.
        val tracker = object : AnalyticsTracker by app.analyticsTracker {
            override fun trackSsoError(code: Int) { codes += code }
        }
        val reports = mutableListOf<String>()
        // The tree collects every logged message, and uprootAll at the end removes it.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { reports += message }
        })
        // The dispatchers are passed directly, so the store's main work runs on the test's main
        // looper.
        val executor = LoginEmailExecutor(app.authNavigation, app.navigation, tracker, Dispatchers.Main, Dispatchers.IO)
        val store = LoginEmailStoreFactory(app.storeFactory, executor).createStore()
        assertEquals(LoginEmailStore.State.Initializing(app.navigation), store.state)
        // An empty password with the flag set comes back as Show with the address and true.
        store.accept(LoginEmailStore.Intent.SetupLoginParameters(LoginParams(email, "", true)))
        assertEquals(LoginEmailStore.State.Show(email, true), store.state)

        // The state is read right after accept, and a wrong password is expected to leave an Error
        // state with code -24.
        store.accept(LoginEmailStore.Intent.LoginClicked(email, "wrong", origin, app.loginCredentials))
        assertEquals(-24, (store.state as LoginEmailStore.State.Error).ssoError.code)
        store.accept(LoginEmailStore.Intent.ForgotPasswordClicked(email))
        // Idling runs the navigation, so the reset screen is on top with the address filled in.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(email, top<EditText>(IdRes.evEmail).text.toString())
        top<TextView>(IdRes.btnReset).performClick()
        await { top<TextView>(IdRes.tvNote).text == app.getString(R.string.sso_forgot_password_sent, email) }
        assertTrue(File(app.filesDir, "loginradius-mail/$email").readText().contains("reset_token="))

        // With no active network, the next login is expected to fail with code -2.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        store.accept(LoginEmailStore.Intent.LoginClicked(email, "pw1", origin, app.loginCredentials))
        assertEquals(-2, (store.state as LoginEmailStore.State.Error).ssoError.code)
        assertEquals(listOf(-24, -2), codes)
        // Keeps the word between "reported as " and "(" in each message; for example "... reported
        // as Failure(..." gives "Failure".
        assertEquals(listOf("Failure", "Unknown"), reports.map { it.substringAfter("reported as ").substringBefore("(") })
        Timber.uprootAll()
    }

    @Test
    fun loginOrRegisterBranches() {
        providers()
        attach()
        app.authNavigation.startLogin(origin)
        val store = app.loginOrRegisterStoreFactory().create()
        val labels = mutableListOf<LoginOrRegisterStore.Result>()
        // Labels are observed before the intent is accepted, so ProvidersLoaded is not missed.
        store.labels(observer { labels += it })
        store.accept(LoginOrRegisterStore.Intent.ObserveSocialLogin(origin, app.loginCredentials))
        await { labels.isNotEmpty() }
        // With the empty provider list stubbed, providers stays null even though the label reports
        // them as loaded.
        assertNull(store.state.providers)
        assertEquals(listOf(LoginOrRegisterStore.Result.ProvidersLoaded), labels)

        // A social login whose token the service refuses, and an email login with no user stored
        Analytics.track(CoAppEvent.LoginDialogActivityResult(200, 2, Intent().putExtra("accesstoken", "bad")))
        await { store.state.error != null }
        assertEquals(-41, store.state.error!!.code)
        // An email login result with no stored user resets the error code to 0 and clears both
        // flags.
        store.accept(LoginOrRegisterStore.Intent.EmailLoginResult)
        await { store.state.error!!.code == 0 }
        assertTrue(!store.state.isLoginStarted && !store.state.isProvidersError)

        // Registration goes on to the email sign-in with the address; back leaves it
        store.accept(LoginOrRegisterStore.Intent.EmailRegisterResult(email))
        await { screens().size == 2 }
        assertEquals(email, top<EditText>(IdRes.evEmail).text.toString())
        store.accept(LoginOrRegisterStore.Intent.NavigateBack)
        await { screens().size == 1 }
        store.accept(LoginOrRegisterStore.Intent.Close)
        await { screens().isEmpty() }

        // An empty app info body makes loading the providers fail in a fresh store, which raises
        // isProvidersError.
        server.put("ciam/appInfo", "")
        app.loginOrRegisterStoreFactory().create().run {
            accept(LoginOrRegisterStore.Intent.ObserveSocialLogin(origin, app.loginCredentials))
            await { state.isProvidersError }
        }
    }

    @Test
    fun usernameStatesInOrderAndItsFailures() {
        val viewModel = app.usernameViewModel()
        val states = mutableListOf<UiState>()
        // Pending main-thread work is run before collecting starts.
        shadowOf(Looper.getMainLooper()).idle()
        // UNDISPATCHED starts collecting within this call, so the initial Idle is already in the
        // list when it is checked.
        CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.UNDISPATCHED) { viewModel.getUiState().collect { states += it } }
        assertEquals(listOf(UiState.Idle), states)
        // Clears the list, then waits for a Result only when the name is not blank, since a blank
        // name emits nothing. Loading maps to its message id, Failure to its code and Success to
        // the nickname.
        fun update(nickname: String): List<Any?> {
            states.clear()
            viewModel.updateNickname(nickname)
            if (nickname.isNotBlank()) await { states.lastOrNull() is UiState.Result }
            return states.map {
                when (it) {
                    is UiState.Loading -> it.loadingMessage
                    is UiState.Result.Failure -> it.ssoResult.error!!.code
                    else -> (it as UiState.Result.Success).ssoResult.data!!.nickname
                }
            }
        }

        // With no signed-up user, the update fails with -40 and shows no loading state.
        assertEquals(listOf(-40), update("annie"))
        signUp()
        assertEquals(emptyList<Any>(), update(" "))
        assertEquals(
            listOf(R.string.sso_username_validating, R.string.sso_profile_update, R.string.sso_profile_reload, "annie"),
            update("annie")
        )
        // Saving the same nickname again fails with -7 after validation.
        assertEquals(listOf(R.string.sso_username_validating, -7), update("annie"))
    }
}
