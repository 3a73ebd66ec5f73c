/*
 * Declares the contract for single sign-on and account work: running and observing the sign-on
 * flow, holding tokens and the saved session, and password, nickname and user-profile requests.
 * Results come back in three styles: pushed to callback objects, emitted as Rx Observable, Single
 * or Completable streams (most wrapping ResourceResult), or returned directly as Boolean or
 * String. Callers follow the flow through SsoEvent values from ssoEvents() and follow the current
 * user through observeUserState().
 */
package app.sso

import app.callbacks.ForgotPasswordCallback
import app.callbacks.SsoListener
import app.callbacks.SsoResultCallback
import app.common.ResultOptional
import app.model.UserInfo
import model.ResourceResult
import com.jaltevio.domain.model.auth.SsoEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface SsoRepository {
    fun startSsoFlow(
        callback: SsoResultCallback,
        ssoResult: ResourceResult<UserInfo>
    )

    fun handleSsoEvent(
        ssoResult: ResourceResult<UserInfo>,
        ssoOrigin: SsoEvent.SsoEventOrigin
    )

    fun registerSsoListener(
        userInfo: UserInfo,
        callback: SsoListener
    )

    fun isSsoAvailable(): Boolean

    fun ssoEvents(): Observable<SsoEvent>

    fun validate(): Completable

   fun logout()

   fun isSignedIn(): Boolean

    fun clearCache()

    fun clearSession()

    fun getAccessToken(): String

    fun setCredentials(
        accessToken: String,
        refreshToken: String
    )

    fun saveSession(userInfo: UserInfo)

    /**
     * changePassword, updateNickname and fetchUser take the access token as an argument rather
     * than reading it through getAccessToken().
     */
    fun changePassword(
        accessToken: String,
        newPassword: String,
        confirmPassword: String
    ): Observable<ResourceResult<Boolean>>

    fun forgotPassword(email: String, forgotPasswordCallback: ForgotPasswordCallback)

    fun requestPasswordReset(email: String): Observable<ResourceResult<Unit>>

    fun loginWithToken(token: String): Observable<ResourceResult<UserInfo>>

    fun observeUserState(): Observable<ResultOptional<UserInfo>>

    fun getUserInfo(): Single<ResourceResult<UserInfo>>

    fun checkNicknameAvailable(nickname: String): Single<ResourceResult<Boolean>>

    fun updateNickname(
        accessToken: String,
        nickname: String
    ): Single<ResourceResult<Boolean>>

    fun fetchUser(accessToken: String): Single<ResourceResult<UserInfo>>
}
