package app.callbacks

import app.model.UserInfo
import model.ResourceResult

/** Told what the sign-in service says of a user now. */
fun interface SsoListener {
    fun onResult(userInfo: UserInfo, result: ResourceResult<UserInfo>)
}

/** Told how a sign-in ended. */
fun interface SsoResultCallback {
    fun onResult(result: ResourceResult<UserInfo>)
}

/** Told whether the password reset mail was sent. */
fun interface ForgotPasswordCallback {
    fun onResult(result: ResourceResult<Boolean>)
}
