package routing

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.auth.AuthRepository
import app.callbacks.SsoResultCallback
import app.model.UserInfo
import app.sso.SsoRepository
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterFragment
import com.jaltevio.auth.ui.username.UsernameDialog
import com.jaltevio.domain.model.auth.LoginParams
import com.jaltevio.domain.model.auth.SsoEvent.SsoEventOrigin
import model.ResourceResult
import model.SsoProvider
import sso.LoginCredentials

/**
 * Opens the sign-in screens over the activity whose fragment manager is attached, one above the
 * other on its back stack, and ends each sign-in in the app's session.
 */
class AuthNavigation(
    private val authRepository: AuthRepository.AuthRepositoryImpl,
    private val ssoRepository: SsoRepository
) {
    private var fragmentManager: FragmentManager? = null

    /** What asked for the sign-in now open. */
    var origin: SsoEventOrigin? = null

    /** The sign-in screens open on [fragmentManager] from now on; the sign-in service is set up. */
    fun attach(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
        authRepository.initializeSdk()
    }

    /** Opens sign-in: the login or register screen. */
    fun startLogin(origin: SsoEventOrigin) {
        this.origin = origin
        show(LoginOrRegisterFragment(), LOGIN_OR_REGISTER)
    }

    fun openUsername() = UsernameDialog().show(requireNotNull(fragmentManager), USERNAME)

    internal fun show(fragment: Fragment, name: String) {
        requireNotNull(fragmentManager).beginTransaction()
            .add(android.R.id.content, fragment, name).addToBackStack(name).commit()
    }

    internal fun back() = requireNotNull(fragmentManager).popBackStack()

    /** Closes every sign-in screen. */
    fun dismiss() = requireNotNull(fragmentManager).popBackStack(LOGIN_OR_REGISTER, FragmentManager.POP_BACK_STACK_INCLUSIVE)

    /** Signs in with an email and a password; a success becomes the session's user. */
    fun login(loginParams: LoginParams, loginCredentials: LoginCredentials, ssoEventOrigin: SsoEventOrigin, callback: SsoResultCallback) {
        loginCredentials.login(loginParams.email, loginParams.password) { result ->
            ssoRepository.handleSsoEvent(result, ssoEventOrigin)
            askUsername(result)
            callback.onResult(result)
        }
    }

    /** A registration's user ends the sign-in that [origin] asked for. */
    fun onUserInfo(userInfo: ResourceResult<UserInfo>) {
        origin?.let { ssoRepository.handleSsoEvent(userInfo, it) }
    }

    /**
     * Opens the sign-in service's dialog for the provider over the sign-in screens' activity; its
     * answer comes back as that activity's result for [SOCIAL_LOGIN].
     */
    fun startSocialLogin(provider: SsoProvider, credentials: LoginCredentials) {
        val activity = requireNotNull(fragmentManager).findFragmentByTag(LOGIN_OR_REGISTER)!!.requireActivity()
        authRepository.createWebLogin().apply { setProvider(provider.name) }.startWebLogin(activity, SOCIAL_LOGIN)
    }

    fun handleSocialLogin(ssoResult: ResourceResult<UserInfo>, origin: SsoEventOrigin) {
        ssoRepository.handleSsoEvent(ssoResult, origin)
        askUsername(ssoResult)
    }

    /** A sign-in's user who has no nickname yet is asked for one, at the end of the sign-in. */
    private fun askUsername(result: ResourceResult<UserInfo>) {
        if (result.isSuccess && result.data!!.nickname.isEmpty()) openUsername()
    }

    companion object {
        /** The request code of the social sign-in dialog's activity result. */
        const val SOCIAL_LOGIN = 4201
        private const val LOGIN_OR_REGISTER = "login_or_register"
        private const val USERNAME = "username"
    }
}
