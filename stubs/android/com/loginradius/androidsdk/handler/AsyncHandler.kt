/* Stand-in for the LoginRadius Android SDK (see helper/LoginRadiusSDK.kt): a call's answer. */
package com.loginradius.androidsdk.handler

interface AsyncHandler<T> {
    fun onSuccess(data: T)
    fun onFailure(error: Throwable, errorcode: String)
}
