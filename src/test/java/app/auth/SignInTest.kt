/*
 * Robolectric tests of the app's auth and SSO repositories against a LocalServer rule.
 * Registration writes mails to a file per address under filesDir, and mailedToken takes the token
 * from the latest mail, so tests can verify accounts and reset passwords. Tests cover SDK
 * initialisation, registration through verification and profile edits, password reset, nickname
 * checks, what session validation keeps or ends, token refresh, and the order of session states
 * and events.
 */
package app.auth

import android.net.ConnectivityManager
import app.auth.repository.ForgotPasswordRepository
import app.model.UserInfo
import app.services.AccountVerificationService
import app.services.SsoNoticeStorage
import app.services.UserValidationService
import app.sso.DeviceSsoSessionStore
import com.jaltevio.domain.model.auth.SsoEvent
import com.jaltevio.main.App
import com.jaltevio.main.R
import consent.ConsentForms
import java.io.File
import mapper.RegistrationObject
import model.ErrorResult
import model.ResourceResult
import model.SsoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.LocalServer
import testing.await

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @get:Rule
    val server = LocalServer()
    private val app = RuntimeEnvironment.getApplication() as App
    private val auth get() = app.authRepository
    private val sso get() = app.ssoRepository
    private val email = "ann@example.com"

    /**
     * Takes the last mail line and the text after its last '=', so a newer mail's token replaces
     * an older one.
     */
    private fun mailedToken() = File(app.filesDir, "loginradius-mail/$email").readLines().last().substringAfterLast('=')

    /**
     * Serves the two responses registration needs before registering.
     */
    private fun register(): ResourceResult<UserInfo> {
        server.put("sso/sott", """{"sott":"s1"}""")
        server.put("sso/consents", """{"events":[{"name":"Register","isCustom":false}],"consentOptionIds":["news"]}""")
        return auth.register(RegistrationObject(email, "pw1", "Ann", "Lee")).blockingFirst()
    }

    /** A registered account whose mailed link was opened: the user is signed in. */
    private fun signUp(): UserInfo = register().let { sso.loginWithToken(mailedToken()).blockingFirst().data!! }

    @Test
    fun sdkMustBeInitializedBeforeLoginsAndProviders() {
        // Before initializeSdk, each of these three is expected to throw.
        assertThrows(IllegalArgumentException::class.java) { auth.createWebLogin() }
        assertThrows(IllegalArgumentException::class.java) { auth.createNativeLogin() }
        assertThrows(IllegalArgumentException::class.java) { auth.fetchSsoProviders() }
        auth.initializeSdk()
        auth.createWebLogin()
        auth.createNativeLogin()
        // The provider's endpoint is expected to come back with the callback query appended.
        server.put("ciam/appInfo", """{"socialSchema":{"providers":[{"name":"google","endpoint":"${server.url}google"}]}}""")
        assertEquals(listOf(SsoProvider("google", "${server.url}google?callback=jaltevio://sso")),
            auth.fetchSsoProviders().blockingFirst().data)
    }

    @Test
    fun registeredAccountIsVerifiedSignedInAndUpdated() {
        // Subscribed before registering, so every SSO event from here on is recorded.
        val events = sso.ssoEvents().test()
        // Registration alone gives no user id and no verified flag.
        assertEquals(UserInfo(email = email, firstName = "Ann", lastName = "Lee"), register().data)
        val user = sso.loginWithToken(mailedToken()).blockingFirst().data!!
        assertTrue(user.isVerified && user.userId.isNotEmpty())
        assertEquals(user, sso.getUserInfo().blockingGet().data)
        assertTrue(sso.isSignedIn() && sso.isSsoAvailable())
        assertEquals(user, auth.fetchProfile().blockingGet().data)

        assertEquals(true, sso.checkNicknameAvailable("annie").blockingGet().data)
        assertTrue(sso.updateNickname(sso.getAccessToken(), "annie").blockingGet().isSuccess)
        // A differently cased form of the nickname just taken is expected to fail with code -7.
        assertEquals(-7, sso.checkNicknameAvailable("Annie").blockingGet().error!!.code)
        assertEquals("annie", sso.fetchUser(sso.getAccessToken()).blockingGet().data!!.nickname)
        assertEquals("annie", sso.observeUserState().blockingFirst().value!!.nickname)
        // Expected: one AccountVerified event, then one Fetched event.
        assertEquals(listOf(SsoEvent.AccountVerified::class, SsoEvent.Fetched::class), events.values().map { it::class })

        val consents = auth.fetchConsentForms().blockingFirst()
        assertEquals(listOf(ConsentForms.Event("Register", false)), consents.events)
        val given = consents.copy(consentOptionIds = listOf("news", "offers"))
        assertTrue(auth.updateConsents(sso.getAccessToken(), given).blockingFirst().isSuccess)
        assertEquals(given, auth.fetchConsentForms().blockingFirst())
        // Before sso/unlink is served, unlinking is expected to fail with code 0.
        assertEquals(0, auth.unlinkAccount(user.userId, sso.getAccessToken()).blockingGet().error!!.code)
        server.put("sso/unlink", "{}")
        assertEquals(true, auth.unlinkAccount(user.userId, sso.getAccessToken()).blockingGet().data)
    }

    @Test
    fun passwordsAreResetWithTheMailedTokenAndChangedWithTheSession() {
        register()
        assertTrue(auth.resendVerificationEmail(email).blockingFirst().isSuccess)
        // The resent verification mail adds a second line to the mail file.
        assertEquals(2, File(app.filesDir, "loginradius-mail/$email").readLines().size)
        sso.loginWithToken(mailedToken()).blockingFirst()
        // Once the account is verified, resending is expected to fail with -24.
        assertEquals(-24, auth.resendVerificationEmail(email).blockingFirst().error!!.code)

        assertTrue(sso.requestPasswordReset(email).blockingFirst().isSuccess)
        val resetToken = mailedToken()
        // Mismatched passwords fail without using up the token.
        assertFalse(auth.resetPassword(resetToken, "new1", "other").blockingFirst().isSuccess)
        assertTrue(auth.resetPassword(resetToken, "new1", "new1").blockingFirst().isSuccess)
        // The reset token works only once.
        assertEquals(-24, auth.resetPassword(resetToken, "new2", "new2").blockingFirst().error!!.code)
        assertTrue(sso.changePassword(sso.getAccessToken(), "new2", "new2").blockingFirst().isSuccess)
    }

    @Test
    fun nicknameCheckRejectsBlankAndReportsNoConnection() {
        val blank = auth.checkNicknameAvailability(" ", app).blockingGet().error!!
        assertEquals(-7 to "nickname", blank.code to blank.field)
        // With no active network, the check is expected to fail with -2 and the no-connection
        // message.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = auth.checkNicknameAvailability("annie", app).blockingGet().error!!
        assertEquals(-2 to app.getString(R.string.trinity_mirror_error_no_connection), offline.code to offline.message)
    }

    @Test
    fun unverifiedUserWithoutTokenIsLoggedOutWithNotice() {
        // With no session, fetching the profile fails with -40.
        val empty = auth.fetchProfile().blockingGet().error!!
        assertEquals(-40 to app.getString(R.string.trinity_mirror_error_empty_token_error), empty.code to empty.message)
        // Saves an unverified user with no access token.
        sso.saveSession(register().data!!)
        val events = sso.ssoEvents().test()
        sso.validate().blockingAwait()
        assertFalse(sso.isSignedIn())
        // Validation logs out, stores the empty-token message as a notice and emits only
        // LoggedOut.
        assertEquals(listOf(empty.message), app.ssoNoticeStorage.notices)
        assertTrue(events.values().single() is SsoEvent.LoggedOut)
    }

    @Test
    fun refusedTokenIsRefreshedAndValidatedAgain() {
        val user = signUp()
        val tokens = sso.getAccessToken() to app.ssoTokenUtil.refreshTokenPreference().get()!!
        // The token endpoint returns the current tokens, so a refresh restores them.
        server.put("sso/token", """{"accessToken":"${tokens.first}","refreshToken":"${tokens.second}"}""")
        assertEquals(tokens, auth.refreshTokens().blockingGet().data)

        // Stale credentials and an old first name stand in for an outdated session.
        sso.setCredentials("stale", "old")
        sso.saveSession(user.copy(firstName = "Old"))
        sso.validate().blockingAwait()
        assertEquals(tokens.first, sso.getAccessToken())
        // The refreshed user info arrives asynchronously, so the test waits for it.
        await { sso.getUserInfo().blockingGet().data == user }

        // With the token endpoint gone, the refresh fails and validation must sign out.
        File(server.data, "sso/token").delete()
        sso.setCredentials("stale", "old")
        sso.validate().blockingAwait()
        assertFalse(sso.isSignedIn())
        assertEquals("", sso.getAccessToken())

        // A refresh that can't reach the proxy ends the session too
        sso.saveSession(user)
        sso.setCredentials("stale", "old")
        // Also stopping the server makes the refresh fail to connect.
        server.stop()
        sso.validate().blockingAwait()
        assertFalse(sso.isSignedIn())
    }

    @Test
    fun validationCodesEndOrKeepTheSession() {
        val notices = SsoNoticeStorage.Pending()
        // Validates a stored user with a service that always fails with code, then reports whether
        // the user is still stored.
        fun validateWith(code: Int, user: UserInfo): Boolean {
            val store = DeviceSsoSessionStore(app).apply { storeUser(user) }
            val verification = object : AccountVerificationService {
                override fun verify(token: String) = auth.verifyAccount(token)
                override fun resendVerification(email: String) = auth.resendVerificationEmail(email)
            }
            val failure = ResourceResult.error<UserInfo>(ErrorResult.ErrorResultBuilder(code).setMessage("code $code").build())
            SsoSessionManager(store, { }, ForgotPasswordRepository(app.errorMapper), UserValidationService { io.reactivex.Single.just(failure) },
                notices, verification, auth, app, app.ssoTokenUtil, { auth.refreshTokens() }, app.schedulerProvider)
                .validate().blockingAwait()
            return store.hasStoredUser()
        }
        val verified = UserInfo(userId = "u1", isVerified = true)
        // Each of these codes ends a verified session and adds its message to notices, in order.
        for (code in listOf(-38, -37, -28, -21)) assertFalse(validateWith(code, verified))
        assertEquals(listOf("code -38", "code -37", "code -28", "code -21"), notices.notices)
        // -40 and -24 keep a verified user signed in.
        assertTrue(validateWith(-40, verified))
        assertTrue(validateWith(-24, verified))
        // -40 ends the session of an unverified user.
        assertFalse(validateWith(-40, verified.copy(isVerified = false)))
    }

    @Test
    fun sessionEventsReachListenersAndStoredUserComesFirst() {
        val stored = UserInfo(userId = "u0", email = email)
        // Stored before subscribing, so it is the first state emitted.
        DeviceSsoSessionStore(app).storeUser(stored)
        val states = sso.observeUserState().test()
        val events = sso.ssoEvents().test()
        val user = signUp()
        val checked = mutableListOf<ResourceResult<UserInfo>>()
        // The listener is expected to be called once, with the signed-in user.
        sso.registerSsoListener(user) { _, result -> checked.add(result) }
        await { checked.isNotEmpty() }
        assertEquals(user, checked.single().data)

        sso.logout()
        assertFalse(sso.isSignedIn())
        assertEquals("", sso.getAccessToken())
        val flows = mutableListOf<ResourceResult<UserInfo>>()
        sso.startSsoFlow({ flows.add(it) }, ResourceResult.success(user))
        assertTrue(flows.single().isSuccess && sso.isSignedIn())
        sso.handleSsoEvent(ResourceResult.success(user), SsoEvent.SsoEventOrigin.Puzzle)
        // States in order: the stored user, the sign-up, null on logout, startSsoFlow, then
        // handleSsoEvent.
        assertEquals(listOf(stored, user, null, user, user), states.values().map { it.value })
        // After the first event, origins are null, null, then Puzzle, and the second event is
        // LoggedOut.
        assertEquals(listOf(null, null, SsoEvent.SsoEventOrigin.Puzzle), events.values().drop(1).map { it.origin })
        assertTrue(events.values()[1] is SsoEvent.LoggedOut)
    }
}
