/*
 * Stand-in for the LoginRadius Android SDK (see helper/LoginRadiusSDK.kt): the sign-in service's
 * calls, with only the members the app calls. It keeps its accounts on this machine, in the app's
 * preferences, and "mails" its links into the app's files (loginradius-mail/<address>). Access
 * tokens are handed out when an account's email is verified and at each password login. Each call
 * answers its handler at once; without a network connection it fails as the real service's host
 * would be unknown.
 */
package com.loginradius.androidsdk.api

import android.app.ActivityThread
import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.helper.LoginRadiusSDK
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.CheckAvailability
import com.loginradius.androidsdk.response.LoginRadiusException
import com.loginradius.androidsdk.response.LoginRadiusException.Companion.ACCESS_TOKEN_INVALID
import com.loginradius.androidsdk.response.LoginRadiusException.Companion.REJECTED
import com.loginradius.androidsdk.response.LoginResponse
import com.loginradius.androidsdk.response.UpdateResponse
import com.loginradius.androidsdk.response.UserProfile
import com.loginradius.androidsdk.response.register.RegisterResponse
import java.io.File
import java.net.UnknownHostException
import java.util.UUID

/**
 * Keeps sign-in accounts as JSON in the app's preferences "loginradius_accounts", keyed by uid,
 * where the LoginRadius SDK sends each call to the LoginRadius service over HTTP. Links that the
 * service would email are appended to files under loginradius-mail instead. Every public call goes
 * through answer, which runs the call on the caller's thread under one class-wide lock and calls
 * the handler before returning; the SDK answers its handler later. A refusal is thrown by fail as
 * a LoginRadiusException and handed to onFailure with its code as text.
 */
class AuthenticationAPI {

    fun register(params: QueryParams, sott: String, body: JsonObject, handler: AsyncHandler<RegisterResponse>) = answer(handler) {
        // Any non-blank sott is accepted here, whereas the LoginRadius service checks that the
        // sott is valid and not expired.
        if (sott.isBlank()) fail(REJECTED, "A registration needs a sott")
        val email = body.getAsJsonArray("Email")[0].asJsonObject["Value"].asString
        if (email.isBlank() || body["password"].asString.isEmpty()) fail(REJECTED, "An email and a password are required")
        if (find { it.email.equals(email, true) } != null) fail(REJECTED, "The email is already registered")
        val account = Account(
            UUID.randomUUID().toString(), email, body["password"].asString,
            body["firstname"]?.asString.orEmpty(), body["lastname"]?.asString.orEmpty()
        )
        sendVerification(account)
        RegisterResponse(true)
    }

    fun resendEmailVerification(params: QueryParams, body: JsonObject, handler: AsyncHandler<RegisterResponse>) = answer(handler) {
        val email = body["email"].asString
        val account = find { it.email.equals(email, true) && !it.verified } ?: fail(REJECTED, "No unverified account has this email")
        sendVerification(account)
        RegisterResponse(true)
    }

    fun verifyEmail(params: QueryParams, handler: AsyncHandler<LoginResponse>) = answer(handler) {
        val account = find { it.verificationToken != null && it.verificationToken == params.verificationToken }
            ?: fail(REJECTED, "The verification token is invalid or used")
        account.verified = true
        account.verificationToken = null
        startSession(account)
    }

    /** Signs a verified account in with its email and password: a new access and refresh token pair. */
    fun login(params: QueryParams, handler: AsyncHandler<LoginResponse>) = answer(handler) {
        val account = find { it.email.equals(params.email, true) && it.password == params.password }
            ?: fail(REJECTED, "The email or password is wrong")
        if (!account.verified) fail(REJECTED, "The email is not verified")
        startSession(account)
    }

    /**
     * Signs in the account of a social provider's profile ({"email", "firstName", "lastName"}), made
     * on its first sign-in; the provider vouches for the email. A new access and refresh token pair.
     */
    internal fun providerLogin(profile: JsonObject, handler: AsyncHandler<LoginResponse>) = answer(handler) {
        val email = profile["email"].asString
        val account = find { it.email.equals(email, true) }
            ?: Account(UUID.randomUUID().toString(), email, token(), profile["firstName"].asString, profile["lastName"].asString)
        account.verified = true
        startSession(account)
    }

    fun getProfile(params: QueryParams, handler: AsyncHandler<UserProfile>) = answer(handler) {
        signedIn(params).profile()
    }

    fun checkUsernameAvailability(params: QueryParams, handler: AsyncHandler<CheckAvailability>) = answer(handler) {
        CheckAvailability(find { it.userName.equals(params.username, true) } != null)
    }

    fun updateUsername(params: QueryParams, handler: AsyncHandler<UpdateResponse>) = answer(handler) {
        val account = signedIn(params)
        val username = params.username.orEmpty()
        if (username.isBlank() || find { it.uid != account.uid && it.userName.equals(username, true) } != null) {
            fail(REJECTED, "The username is taken")
        }
        account.userName = username
        save(account)
        UpdateResponse(true)
    }

    fun forgotPassword(params: QueryParams, handler: AsyncHandler<UpdateResponse>) = answer(handler) {
        val account = find { it.email.equals(params.email, true) } ?: fail(REJECTED, "No account has this email")
        account.resetToken = token()
        save(account)
        mail(account, "Reset your password", "${LoginRadiusSDK.settings().resetPasswordUrl}?reset_token=${account.resetToken}")
        UpdateResponse(true)
    }

    /** Sets a new password for the account that the token names (a reset token or a session's). */
    fun resetPasswordByResetToken(params: QueryParams, handler: AsyncHandler<UpdateResponse>) = answer(handler) {
        val token = params.resetToken
        val account = find { token != null && (it.resetToken == token || it.accessToken == token) }
            ?: fail(REJECTED, "The reset token is invalid or used")
        if (params.password.isNullOrEmpty() || params.password != params.confirmPassword) {
            fail(REJECTED, "The passwords do not match")
        }
        account.password = params.password!!
        account.resetToken = null
        save(account)
        UpdateResponse(true)
    }

    /** Deletes the account that the access token belongs to, with its sessions. */
    fun deleteAccount(params: QueryParams, handler: AsyncHandler<UpdateResponse>) = answer(handler) {
        accounts().edit().remove(signedIn(params).uid).commit()
        UpdateResponse(true)
    }

    private class Account(
        val uid: String,
        val email: String,
        var password: String,
        val firstName: String,
        val lastName: String,
        var userName: String = "",
        var verified: Boolean = false,
        var verificationToken: String? = null,
        var resetToken: String? = null,
        var accessToken: String? = null,
        var refreshToken: String? = null
    ) {
        fun profile() = UserProfile(uid, email, firstName, lastName, userName, verified)
    }

    private fun <T> answer(handler: AsyncHandler<T>, call: () -> T) {
        val network = (context().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (network?.isConnected != true) return handler.onFailure(UnknownHostException("No network"), "")
        val result = try {
            synchronized(AuthenticationAPI::class.java, call)
        } catch (e: LoginRadiusException) {
            return handler.onFailure(e, e.errorCode.toString())
        }
        handler.onSuccess(result)
    }

    private fun fail(code: Int, description: String): Nothing = throw LoginRadiusException(code, description)

    private fun signedIn(params: QueryParams) = find { it.accessToken != null && it.accessToken == params.access_token }
        ?: fail(ACCESS_TOKEN_INVALID, "The access token is invalid or expired")

    /** A new access and refresh token pair for the account, kept with it. */
    private fun startSession(account: Account): LoginResponse {
        account.accessToken = token()
        account.refreshToken = token()
        save(account)
        return LoginResponse(account.accessToken!!, account.refreshToken!!, account.profile())
    }

    private fun sendVerification(account: Account) {
        account.verificationToken = token()
        save(account)
        mail(account, "Verify your email", "${LoginRadiusSDK.settings().verificationUrl}?verification_token=${account.verificationToken}")
    }

    private fun mail(account: Account, subject: String, link: String) =
        File(context().filesDir, "loginradius-mail/${account.email}").apply { parentFile!!.mkdirs() }
            .appendText("$subject: $link\n")

    private fun token() = UUID.randomUUID().toString()

    private fun context(): Context = ActivityThread.currentApplication()

    private fun accounts() = context().getSharedPreferences("loginradius_accounts", Context.MODE_PRIVATE)

    private fun find(test: (Account) -> Boolean): Account? =
        accounts().all.values.map { gson.fromJson(it as String, Account::class.java) }.firstOrNull(test)

    private fun save(account: Account) = accounts().edit().putString(account.uid, gson.toJson(account)).commit()

    private companion object {
        val gson = Gson()
    }
}
