/*
 * Posts an unlink request with the proxy's auth header, a map of accountId and access_token, and
 * the secret.
 */
package app.auth.repository

import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import com.jaltevio.auth.data.api.request.ProxyNewsApiBody
import io.reactivex.Single
import model.ErrorResult
import model.ResourceResult

/** Has the sign-in proxy unlink the account; a refusal gives an error result with code 0. */
class UnlinkAccountUseCase(private val remoteService: LoginRadiusRemoteService.Endpoints) {
    /**
     * Only an unsuccessful response becomes an error result; a failed request is not caught here,
     * so it reaches the subscriber as onError, unlike in ConsentsUpdateUseCase.
     */
    fun execute(accountId: String, accessToken: String, secret: String): Single<ResourceResult<Boolean>> =
        remoteService.unlinkAccount(
            ProxyNewsApiBody.authHeader(),
            mapOf("accountId" to accountId, "access_token" to accessToken),
            secret
        ).map { response ->
            if (response.isSuccessful) ResourceResult.success(true)
            else ResourceResult.error(ErrorResult.ErrorResultBuilder(0).setMessage(response.message()).build())
        }
}
