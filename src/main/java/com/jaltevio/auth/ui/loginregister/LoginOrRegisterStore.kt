/*
 * Declares the contract between the login or register fragment, its executor and its reducer.
 * Intents go in from the fragment, State comes out, and each LoginOrRegisterMsg from the executor
 * maps to exactly one state change in the factory's reducer. LoginOrRegisterAction is the
 * bootstrap action.
 */
package com.jaltevio.auth.ui.loginregister

import com.arkivanov.mvikotlin.core.store.Store
import com.jaltevio.domain.model.auth.SsoEvent.SsoEventOrigin
import model.ErrorResult
import model.SsoProvider
import routing.Navigation
import sso.LoginCredentials

/** Store for the login or register screen: its social providers, its error and the login's start. */
interface LoginOrRegisterStore : Store<LoginOrRegisterStore.Intent, LoginOrRegisterStore.State, LoginOrRegisterStore.Result> {

    sealed class Intent {
        object NavigateBack : Intent()
        data class NavigateToSocialLogin(val origin: SsoEventOrigin) : Intent()
        data class StartSocialLogin(val provider: SsoProvider, val credentials: LoginCredentials) : Intent()
        object Close : Intent()
        /**
         * The fragment sends this once for each view it creates, with the same origin and
         * credentials its provider buttons use.
         */
        data class ObserveSocialLogin(val origin: SsoEventOrigin, val credentials: LoginCredentials) : Intent()
        object EmailLoginResult : Intent()
        data class EmailRegisterResult(val email: String) : Intent()
    }

    /** [providers] is null until loaded and when there are none; [isProvidersError] marks a failed load. */
    data class State(
        val navigation: Navigation? = null,
        val providers: List<SsoProvider>? = null,
        val error: ErrorResult? = null,
        val isProvidersError: Boolean = false,
        val isLoginStarted: Boolean = false
    )

    sealed class Result {
        object SocialLoginStarted : Result()
        object ProvidersLoaded : Result()
    }
}

sealed class LoginOrRegisterAction {
    /**
     * This is the single bootstrap action, dispatched once when the store starts by the factory's
     * SimpleBootstrapper.
     */
    object Navigate : LoginOrRegisterAction()
}

sealed class LoginOrRegisterMsg {
    data class Navigation(val navigation: routing.Navigation) : LoginOrRegisterMsg()
    /**
     * The list may be null. The reducer stores it as it is and clears any error along with it.
     */
    data class Providers(val providers: List<SsoProvider>?) : LoginOrRegisterMsg()
    /**
     * The reducer copies both fields into the state, so a later error replaces the
     * isProvidersError flag rather than merging with it.
     */
    data class Error(val error: ErrorResult, val isProvidersError: Boolean) : LoginOrRegisterMsg()
    object LoginStarted : LoginOrRegisterMsg()
}
