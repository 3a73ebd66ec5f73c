/*
 * Messages the executor dispatches to the reducer; each maps onto one State case, and showRedirect
 * becomes shouldShowRedirect.
 */
package com.jaltevio.auth.ui.loginemail

import routing.Navigation
import model.ErrorResult

internal sealed class LoginEmailMsg {
    data class Show(val email: String, val showRedirect: Boolean) : LoginEmailMsg()

    data class Initializing(val navigation: Navigation) : LoginEmailMsg()

    data class Error(val ssoError: ErrorResult) : LoginEmailMsg()

    object Hide : LoginEmailMsg()
}
