/*
 * Implements LoginCredentials on the LoginRadius SDK and reports every outcome to an
 * SsoResultCallback as a ResourceResult. A password login goes through AuthenticationAPI's async
 * handler. fetchUserInfo goes through AuthRepository's Rx stream. In both paths failures pass
 * through ErrorMapper, so callers see the app's error codes rather than SDK exceptions.
 */
package loginradius

import app.auth.repository.toUserInfo
import app.auth.token.SsoTokenUtil
import app.auth.AuthRepository
import app.callbacks.SsoResultCallback
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.LoginResponse
import mapper.ErrorMapper
import model.ResourceResult
import sso.LoginCredentials

/**
 * Signs in through LoginRadius: a password login keeps the session's tokens; a social login's
 * user is fetched with the access token it returned. Failures arrive as error results.
 */
class LoginRadiusLoginCredentials(
    private val authRepository: AuthRepository,
    private val ssoTokenUtil: SsoTokenUtil,
    private val errorMapper: ErrorMapper
) : LoginCredentials {

    override fun login(email: String, password: String, callback: SsoResultCallback) {
        AuthenticationAPI().login(
            QueryParams().also { it.email = email; it.password = password },
            object : AsyncHandler<LoginResponse> {
                override fun onSuccess(data: LoginResponse) {
                    // Both tokens are stored before the callback runs, so anything reacting to the
                    // success already finds the session saved.
                    ssoTokenUtil.saveAccessToken(data.accessToken)
                    ssoTokenUtil.saveRefreshToken(data.refreshToken)
                    callback.onResult(ResourceResult.success(data.profile.toUserInfo()))
                }

                // The SDK's errorcode string is ignored; ErrorMapper derives the code from the
                // throwable's type alone.
                override fun onFailure(error: Throwable, errorcode: String) =
                    callback.onResult(ResourceResult.error(errorMapper.map(error)))
            })
    }

    fun fetchUserInfo(accessToken: String, callback: SsoResultCallback) {
        authRepository.fetchProfileByToken(accessToken).subscribe(callback::onResult) {
            callback.onResult(ResourceResult.error(errorMapper.map(it)))
        }
    }
}
