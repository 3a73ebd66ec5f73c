/*
 * Handles the intents and actions of a login-or-register MVIKotlin store, turning them into
 * navigation, analytics, store messages and published results. Email login and registration
 * re-read user info from the SSO repository on ioContext. Messages and results are switched back
 * to mainContext before they are dispatched or published. Social login is driven by analytics
 * events: observing them also loads the SSO provider list. A matching login dialog result stores
 * the tokens, then fetches user info through a callback on the credentials and reports either a
 * login start or an error.
 */
package com.jaltevio.auth.ui.loginregister

import app.model.UserInfo
import model.ErrorResult
import sso.LoginCredentials
import authmodel.RegistrationSource
import model.ResourceResult
import model.SsoProvider
import app.callbacks.SsoResultCallback
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineExecutor
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStore.Intent
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStore.Result
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStore.State
import com.jaltevio.domain.model.auth.SsoEvent.SsoEventOrigin
import mapper.ErrorMapper
import events.Analytics
import events.CoAppEvent
import flowutils.asResultFlow
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.withContext
import loginradius.LoginRadiusLoginCredentials
import routing.AuthNavigation
import routing.Navigation
import app.auth.AuthRepository
import app.sso.SsoRepository
import app.analytics.api.AnalyticsTracker

/**
 * The executor's scope runs on mainContext. ioContext is only entered explicitly, for repository
 * collection.
 */
class LoginOrRegisterExecutor(
    private val authRepository: AuthRepository,
    private val errorMapper: ErrorMapper,
    private val ssoRepository: SsoRepository,
    private val analytics: AnalyticsTracker,
    private val authNavigation: AuthNavigation,
    private val navigation: Navigation,
    val mainContext: CoroutineDispatcher,
    val ioContext: CoroutineDispatcher,
) : CoroutineExecutor<Intent, LoginOrRegisterAction, State, LoginOrRegisterMsg, Result>(mainContext) {

    override fun executeAction(
        action: LoginOrRegisterAction,
    ) {
        // The only action hands the Navigation dependency to the reducer as a message.
        when (action) {
            LoginOrRegisterAction.Navigate -> {
                dispatch(LoginOrRegisterMsg.Navigation(navigation))
            }
        }
    }

    override fun executeIntent(
        intent: Intent,
    ) {
        when (intent) {
            Intent.NavigateBack -> navigateBack()

            is Intent.NavigateToSocialLogin -> navigateToSocialLogin(intent.origin)

            is Intent.StartSocialLogin -> startSocialLogin(
                intent.provider,
                intent.credentials,
            )
            // Close dismisses through authNavigation and changes no state.
            Intent.Close -> authNavigation.dismiss()

            is Intent.ObserveSocialLogin -> observeSocialLogin(
                intent.origin,
                intent.credentials,
            )

            Intent.EmailLoginResult -> onEmailLoginResult()

            is Intent.EmailRegisterResult -> onEmailRegisterResult(
                intent.email,
            )
        }
    }

    /**
     * For each emitted user-info result, analytics is tracked only on success, using the non-null
     * data. The result is then passed to authNavigation, and the email route is navigated to
     * whether or not the result succeeded.
     */
    private fun onEmailRegisterResult(email: String) {
        scope.launch {
            withContext(ioContext) {
                ssoRepository.getUserInfo().toFlowable().asFlow().collect { userInfoResult ->
                    if (userInfoResult.isSuccess) {
                        analytics.trackRegistration(
                            customer = userInfoResult.data!!,
                            source = RegistrationSource.Email,
                        )
                    }
                    authNavigation.onUserInfo(userInfoResult)
                    // Collection stays on ioContext, so navigation is switched back to mainContext
                    // for each emission.
                    withContext(mainContext) {
                        navigateToRoute(email)
                    }
                }
            }
        }
    }

    private fun onEmailLoginResult() {
        scope.launch {
            withContext(ioContext) {
                // Each emission either starts the login flow or reports its error. Collection
                // continues for as long as the flowable keeps emitting.
                ssoRepository.getUserInfo().toFlowable().asFlow().collect { response ->
                    if (response.isSuccess) {
                        onLoginStarted()
                    } else {
                        // A failed result is asserted to carry an error, so a null error throws
                        // here.
                        onLoginError(response.error!!)
                    }
                }
            }
        }
    }

    /**
     * This helper and the next let coroutines running on ioContext call publish and dispatch,
     * switching to mainContext first.
     */
    private suspend fun publishOnMainContext(result: Result) {
        withContext(mainContext) {
            publish(result)
        }
    }

    private suspend fun dispatchOnMainContext(msg: LoginOrRegisterMsg) {
        withContext(mainContext) {
            dispatch(msg)
        }
    }

    private fun navigateBack() {
        navigation.navigateBack()
    }

    private fun navigateToRoute(email: String) {
        navigation.navigateToRoute(email)
    }

    private fun navigateToSocialLogin(origin: SsoEventOrigin) {
        navigation.navigateToSocialLogin(origin)
    }

    private fun startSocialLogin(
        provider: SsoProvider,
        credentials: LoginCredentials,
    ) {
        // The result is published synchronously, before authNavigation starts the provider flow.
        publish(Result.SocialLoginStarted)
        authNavigation.startSocialLogin(provider, credentials)
    }

    private fun observeSocialLogin(
        origin: SsoEventOrigin,
        credentials: LoginCredentials,
    ) {
        // Each call launches a separate collector. Because launch returns immediately,
        // setupSocialButtons runs straight afterwards, in parallel with the event collection.
        scope.launch {
            Analytics.events()
                .filterIsInstance<CoAppEvent.LoginDialogActivityResult>()
                .collectLatest { result ->
                    // Only the login dialog result carrying these codes is handled
                    when {
                        result.resultCode() == 200 && result.status() == 2 -> {
                            onSocialLoginResult(
                                intent = result.intent(),
                                origin = origin,
                                credentials = credentials,
                            )
                        }
                    }
                }
        }
        setupSocialButtons()
    }

    private suspend fun onLoginStarted() {
        analytics.trackLoginStarted()
        dispatchOnMainContext(LoginOrRegisterMsg.LoginStarted)
    }

    private suspend fun onLoginError(error: ErrorResult) {
        // The message is dispatched before the login error is tracked.
        dispatchOnMainContext(LoginOrRegisterMsg.Error(error, false))
        analytics.trackLoginError(error.message)
    }

    private fun onSocialLoginResult(
        intent: android.content.Intent?,
        origin: SsoEventOrigin,
        credentials: LoginCredentials,
    ) {
        // A missing intent or extra becomes an empty string. Those empty tokens are still stored
        // and passed to fetchUserInfo.
        val accessToken = intent?.getStringExtra("accesstoken").orEmpty()
        val refreshToken = intent?.getStringExtra("refreshtoken").orEmpty()

        // Tokens are stored before user info is fetched, whatever the fetch later returns.
        ssoRepository.setCredentials(accessToken = accessToken, refreshToken = refreshToken)

        // Throws ClassCastException for any other LoginCredentials type.
        // The callback may arrive on another thread, so each branch relaunches in scope, which
        // runs on mainContext.
        (credentials as LoginRadiusLoginCredentials).fetchUserInfo(accessToken, object : SsoResultCallback {
            override fun onResult(result: ResourceResult<UserInfo>) {
                if (result.isSuccess) {
                    scope.launch {
                        onSocialLoginSucceeded(
                            ssoResult = result,
                            origin = origin,
                        )
                    }
                } else {
                    scope.launch {
                        onLoginError(result.error!!)
                    }
                }
            }
        })
    }

    /**
     * Social login hands the result to authNavigation first, then tracks the login start and
     * dispatches LoginStarted on mainContext.
     */
    private suspend fun onSocialLoginSucceeded(
        ssoResult: ResourceResult<UserInfo>,
        origin: SsoEventOrigin,
    ) {
        authNavigation.handleSocialLogin(ssoResult, origin)
        onLoginStarted()
    }

    private fun setupSocialButtons() {
        scope.launch {
            withContext(ioContext) {
                // Exceptions thrown upstream are caught and dispatched as a mapped error with the
                // flag set to true. Non-success results use the same flag.
                authRepository.fetchSsoProviders().asResultFlow()
                    .catch { error ->
                        dispatchOnMainContext(LoginOrRegisterMsg.Error(errorMapper.map(error), true))
                    }
                    .collect { result ->
                        when {
                            result.isSuccess -> {
                                val providers = result.data!!
                                // An empty provider list is sent as null. For example, emptyList()
                                // dispatches Providers(null), and ProvidersLoaded is still
                                // published afterwards.
                                dispatchOnMainContext(LoginOrRegisterMsg.Providers(providers.ifEmpty { null }))
                                publishOnMainContext(Result.ProvidersLoaded)
                            }
                            else -> dispatchOnMainContext(LoginOrRegisterMsg.Error(result.error!!, true))
                        }
                    }
            }
        }
    }
}
