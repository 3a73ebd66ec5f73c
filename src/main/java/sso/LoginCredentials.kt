package sso

import app.callbacks.SsoResultCallback

/** A sign-in service that signs a user in with an email and a password. */
interface LoginCredentials {
    fun login(email: String, password: String, callback: SsoResultCallback)
}
