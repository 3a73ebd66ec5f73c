/*
 * Defines the screen events for email login: a login attempt with its credentials and origin, a
 * forgot-password request, and the initial login parameters.
 */
package com.jaltevio.auth.ui.loginemail

import com.jaltevio.domain.model.auth.LoginParams
import com.jaltevio.domain.model.auth.SsoEvent
import sso.LoginCredentials

sealed class LoginEmailEvent {
    data class LoginClicked(val email: String, val password: String, val ssoEventOrigin: SsoEvent.SsoEventOrigin, val loginCredentials: LoginCredentials) : LoginEmailEvent()
    data class ForgotPasswordClicked(val email: String) : LoginEmailEvent()
    data class SetupLoginParameters(val loginParams: LoginParams) : LoginEmailEvent()
}
