/*
 * Runs the side effects of the email login store. It keeps the last login parameters, sends login
 * and forgot-password requests to navigation, and turns SSO results into reducer messages,
 * analytics and error reports. A setup intent stores the parameters and dispatches Show. A login
 * intent first publishes NoLabel, then saves new parameters and passes a callback to the login
 * call. That callback dispatches Error or Hide. The Initialize action dispatches Initializing
 * carrying the navigation instance.
 */
package com.jaltevio.auth.ui.loginemail

import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineExecutor
import com.jaltevio.domain.model.auth.LoginParams
import com.jaltevio.domain.model.auth.SsoEvent
import kotlinx.coroutines.CoroutineDispatcher
import routing.AuthNavigation
import routing.Navigation
import sso.AnalyticsSource
import app.model.UserInfo
import model.ErrorResult
import sso.LoginCredentials
import model.ResourceResult
import app.callbacks.SsoResultCallback
import ssoerrors.SsoErrorEvent
import app.analytics.api.AnalyticsTracker

internal class LoginEmailExecutor(
    private val authNavigation: AuthNavigation,
    private val navigation: Navigation,
    private val analytics: AnalyticsTracker,
    private val mainContext: CoroutineDispatcher,
    private val ioContext: CoroutineDispatcher
) : CoroutineExecutor<LoginEmailStore.Intent, LoginEmailAction, LoginEmailStore.State, LoginEmailMsg, LoginEmailStore.Label>(mainContext) {

    /**
     * Set by setup or by a login attempt. It is null until either happens, and in that case the
     * redirect flag defaults to false.
     */
    private var loginParams: LoginParams? = null

    private fun buildLoginParams(email: String, password: String): LoginParams {
        // Only the redirect flag is carried over; email and password always come from the current
        // attempt.
        val shouldShowRedirect = loginParams?.shouldShowRedirect ?: false
        return LoginParams(email, password, shouldShowRedirect)
    }

    // Maps the SSO error code to the event reported for the error
    private fun reportSsoError(error: ErrorResult) {
        // Codes -24 and -43 both map to Failure, and any code not listed here is reported as
        // Unknown.
        val ssoErrorEvent = when (error.code) {
            -1 -> SsoErrorEvent.Dismissed(error)
            -10 -> SsoErrorEvent.Cancelled(error)
            -24 -> SsoErrorEvent.Failure(error)
            -43 -> SsoErrorEvent.Failure(error)
            else -> SsoErrorEvent.Unknown(error)
        }
        ErrorResult.report(error, ssoErrorEvent)
    }

    private fun login(
        email: String,
        password: String,
        ssoEventOrigin: SsoEvent.SsoEventOrigin,
        loginCredentials: LoginCredentials
    ) {
        publish(LoginEmailStore.Label.NoLabel)

        val loginParams = buildLoginParams(email, password)
        // Saved before the call, so a later attempt keeps the same redirect flag.
        this.loginParams = loginParams
        authNavigation.login(
            loginParams,
            loginCredentials,
            ssoEventOrigin,
            object : SsoResultCallback {
                override fun onResult(result: ResourceResult<UserInfo>) {
                    // Relies on a successful result carrying data and a failed one carrying an
                    // error; the !! throws if either is null.
                    if (result.isSuccess) {
                        onSsoSuccess(result.data!!)
                    } else {
                        onSsoError(result.error!!)
                    }
                }
            }
        )
    }

    private fun onSsoError(error: ErrorResult) {
        // The dispatch moves state to Error before the tracking and reporting steps run.
        dispatch(LoginEmailMsg.Error(error))
        analytics.trackSsoError(error.code)
        reportSsoError(error)
    }

    private fun onSsoSuccess(info: UserInfo) {
        dispatch(LoginEmailMsg.Hide)
        analytics.trackSsoSuccess(info, AnalyticsSource.Login.Default)
    }

    override fun executeIntent(
        intent: LoginEmailStore.Intent
    ) {
        when (intent) {
            is LoginEmailStore.Intent.SetupLoginParameters -> setLoginParams(intent.loginParams)
            is LoginEmailStore.Intent.ForgotPasswordClicked -> openForgotPassword(intent.email)
            is LoginEmailStore.Intent.LoginClicked -> login(intent.email, intent.password, intent.ssoEventOrigin, intent.loginCredentials)
        }
    }

    /**
     * The reducer turns the dispatched Show into State.Show, passing the email and redirect flag
     * through.
     */
    fun setLoginParams(loginParams: LoginParams) {
        this.loginParams = loginParams
        dispatch(LoginEmailMsg.Show(loginParams.email, loginParams.shouldShowRedirect))
    }

    private fun openForgotPassword(email: String) {
        navigation.forgotPassword(email)
    }

    /**
     * Only Initialize is handled; any other action is ignored.
     */
    override fun executeAction(action: LoginEmailAction) {
        when (action) {
            LoginEmailAction.Initialize -> {
                dispatch(LoginEmailMsg.Initializing(navigation))
            }
            else -> {}
        }
    }
}
