package com.jaltevio.auth.ui.loginemail

/** Sent by the store's bootstrapper. */
internal sealed class LoginEmailAction {
    object Initialize : LoginEmailAction()
}
