package app.sso

import app.auth.AuthMethod
import app.auth.SsoListener
import app.auth.SsoOptions
import app.paging.PagedResult
import app.resource.EmptyResponse
import app.resource.ResourceResult
import app.userstate.UserStateStream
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
        ssoMethod: AuthMethod,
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

    fun setSsoOptions(
        siteId: String,
        options: SsoOptions
    )

    fun refreshSession()

    fun ssoEvents(): Observable<SsoEvent>

    fun validate(): Completable

    fun fetchUserProfile(): Single<ResourceResult<EmptyResponse>>

   fun logout()

   fun isSignedIn(): Boolean

    fun clearCache()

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

    fun requestPasswordReset(email: String): Observable<ResourceResult<Unit>>

    fun loginWithToken(token: String): Observable<ResourceResult<EmptyResponse>>

    fun observeUserState(): UserStateStream<PagedResult<EmptyResponse>>

    fun checkNicknameAvailable(nickname: String): Single<ResourceResult<Boolean>>

    fun updateNickname(
        accessToken: String,
        nickname: String
    ): Single<ResourceResult<Boolean>>

    /**
     * Unlike fetchUserProfile, this call takes an explicit access token.
     */
    fun fetchUser(accessToken: String): Single<ResourceResult<EmptyResponse>>
}
