package app.auth.repository

import app.auth.token.SsoTokenUtil
import app.model.UserInfo
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.LoginResponse
import io.reactivex.Observable
import mapper.ErrorMapper
import model.ResourceResult
import model.SsoConfig

/**
 * Verifies an account's email with the token of its mail. The verified account is signed in: its
 * tokens are stored and its profile is the result. A failure arrives as an error result.
 */
class VerifyEmailUseCase(ssoConfig: SsoConfig, private val ssoTokenUtil: SsoTokenUtil) {
    fun execute(verifyToken: String, errorMapper: ErrorMapper): Observable<ResourceResult<UserInfo>> =
        Observable.create { emitter ->
            AuthenticationAPI().verifyEmail(
                QueryParams().also { it.verificationToken = verifyToken },
                object : AsyncHandler<LoginResponse> {
                    override fun onSuccess(data: LoginResponse) {
                        ssoTokenUtil.saveAccessToken(data.accessToken)
                        ssoTokenUtil.saveRefreshToken(data.refreshToken)
                        emitter.onNext(ResourceResult.success(data.profile.toUserInfo()))
                    }

                    override fun onFailure(error: Throwable, errorcode: String) {
                        emitter.onNext(ResourceResult.error(errorMapper.map(error)))
                    }
                })
        }
}
