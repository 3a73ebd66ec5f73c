/* Stand-in for the LoginRadius Android SDK (see helper/LoginRadiusSDK.kt): the calls' answers. */
package com.loginradius.androidsdk.response

class UpdateResponse(val isPosted: Boolean)

class CheckAvailability(val isExist: Boolean)

class UserProfile(
    val uid: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val userName: String,
    val emailVerified: Boolean
)

/** The session a verified account starts with. */
class LoginResponse(val accessToken: String, val refreshToken: String, val profile: UserProfile)

/** Why the service refused a call. */
class LoginRadiusException(val errorCode: Int, description: String) : Exception(description) {
    companion object {
        const val ACCESS_TOKEN_INVALID = 1
        const val REJECTED = 2
    }
}
