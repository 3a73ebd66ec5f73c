/*
 * Exchanges the stored refresh token for a new access and refresh token pair through the remote
 * service, and wraps the pair in a ResourceResult.
 */
package app.auth.repository

import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import com.jaltevio.auth.data.api.request.ProxyNewsApiBody
import dto.TokenResponse
import model.ErrorResult
import model.ResourceResult
import io.reactivex.Single
import retrofit2.Response
import app.auth.token.SsoTokenUtil

class RefreshTokenRepository(
    private val ssoTokenUtil: SsoTokenUtil,
    private val remoteService: LoginRadiusRemoteService.Endpoints
) {
    /**
     * The stored token is read and cast when refreshTokens is called, not on subscription, and the
     * cast throws if the value is not a String. A response with no body becomes an error result
     * built with code 0.
     */
    fun refreshTokens(newsApiKey: String): Single<ResourceResult<Pair<String, String>>> =
        remoteService.refreshToken(
            ProxyNewsApiBody.authHeader(),
            ProxyNewsApiBody.refreshBody(ssoTokenUtil.refreshTokenPreference().get() as String),
            newsApiKey
        ).map { response: Response<TokenResponse> ->
            response.body()?.let { ResourceResult.success(it.accessToken to it.refreshToken) }
                ?: ResourceResult.error(
                    ErrorResult.ErrorResultBuilder(0).build()
                )
        }
}
