/* Stand-in for the LoginRadius Android SDK (see helper/LoginRadiusSDK.kt): a posted form's answer. */
package com.loginradius.androidsdk.response.register

class RegisterResponse(val isPosted: Boolean)
