/* Stand-in for the LoginRadius Android SDK (see helper/LoginRadiusSDK.kt): a call's parameters. */
package com.loginradius.androidsdk.resource

class QueryParams {
    var access_token: String? = null
    var email: String? = null
    var username: String? = null
    var password: String? = null
    var confirmPassword: String? = null
    var resetToken: String? = null
    var verificationToken: String? = null
}
