/*
 * Declares the contract of the email login store: the intents the screen sends, the states it
 * exposes and its single label. The factory starts state at Idle, and state then moves to
 * Initializing, Show, Error or Hidden only through reducer messages. NoLabel is the only label,
 * and it is published at the start of each login attempt.
 */
package com.jaltevio.auth.ui.loginemail

import com.arkivanov.mvikotlin.core.store.Store
import com.jaltevio.domain.model.auth.LoginParams
import com.jaltevio.domain.model.auth.SsoEvent
import routing.Navigation
import model.ErrorResult
import sso.LoginCredentials

internal interface LoginEmailStore : Store<LoginEmailStore.Intent, LoginEmailStore.State, LoginEmailStore.Label> {

    sealed class Intent {
        data class LoginClicked(val email: String, val password: String, val ssoEventOrigin: SsoEvent.SsoEventOrigin, val loginCredentials: LoginCredentials) :
            Intent()

        data class SetupLoginParameters(val loginParams: LoginParams) : Intent()

        data class ForgotPasswordClicked(val email: String) : Intent()
    }

    sealed class State {
        object Idle : State()

        data class Initializing(val navigation: Navigation) : State()

        data class Show(val email: String, val shouldShowRedirect: Boolean) : State()

        data class Error(val ssoError: ErrorResult) : State()

        object Hidden : State()
    }

    sealed class Label {
        object NoLabel : Label()
    }
}
