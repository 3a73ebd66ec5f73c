package app.sso

import app.callbacks.ForgotPasswordCallback
import app.callbacks.SsoListener
import app.callbacks.SsoResultCallback
import app.common.ResultOptional
import app.model.UserInfo as EmptyResponse
import model.ResourceResult
import com.jaltevio.domain.model.auth.SsoEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The async calls return RxJava Observable, Single or Completable. Most results are wrapped in
 * ResourceResult, so outcomes can arrive as values rather than only as stream errors.
 */
interface SsoRepository {
    fun startSsoFlow(
        callback: SsoResultCallback,
        currentSession: ResourceResult<EmptyResponse>
    )

    fun handleSsoEvent(
        currentSession: ResourceResult<EmptyResponse>,
        ssoEventOrigin: SsoEvent.SsoEventOrigin
    )

    /**
     * The activity argument is typed as EmptyResponse, not Activity.
     */
    fun registerSsoListener(
        activity: EmptyResponse,
        callback: SsoListener
    )

    fun isSsoAvailable(): Boolean

    fun ssoEvents(): Observable<SsoEvent>

    fun validate(): Completable

   fun logout()

   fun isSignedIn(): Boolean

    fun clearCache()

    fun clearSession()

    /**
     * Declared to return a non-null String, with no nullable result for the signed-out case.
     */
    fun getAccessToken(): String

    fun setCredentials(
        accessToken: String,
        refreshToken: String
    )

    fun saveSession(session: EmptyResponse)

    /**
     * The access token is passed in explicitly rather than read through getAccessToken().
     */
    fun changePassword(
        accessToken: String,
        newPassword: String,
        confirmPassword: String
    ): Observable<ResourceResult<Boolean>>

    fun forgotPassword(email: String, forgotPasswordCallback: ForgotPasswordCallback)

    fun requestPasswordReset(email: String): Observable<ResourceResult<Unit>>

    fun loginWithToken(token: String): Observable<ResourceResult<EmptyResponse>>

    fun observeUserState(): Observable<ResultOptional<EmptyResponse>>

    fun getUserInfo(): Single<ResourceResult<EmptyResponse>>

    fun checkNicknameAvailable(nickname: String): Single<ResourceResult<Boolean>>

    fun updateNickname(
        accessToken: String,
        nickname: String
    ): Single<ResourceResult<Boolean>>

    fun fetchUser(accessToken: String): Single<ResourceResult<EmptyResponse>>
}
