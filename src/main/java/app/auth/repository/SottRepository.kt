/*
 * Requests a SOTT from the remote service using the shared auth header, the SOTT request body and
 * the configured API key. Only the sott string is emitted, wrapped as a success. Request failures
 * stay as Observable errors.
 */
package app.auth.repository

import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import com.jaltevio.auth.data.api.request.ProxyNewsApiBody
import model.ResourceResult
import model.SsoConfig
import io.reactivex.Observable

class SottRepository(
    private val ssoConfig: SsoConfig,
    private val remoteService: LoginRadiusRemoteService.Endpoints
) {
    fun fetchSott(): Observable<ResourceResult<String>> =
        remoteService.generateSott(
            ProxyNewsApiBody.authHeader(),
            ProxyNewsApiBody.sottBody(),
            ssoConfig.apiKey()
        )
            .map {
                ResourceResult.success(it.sott)
            }
}
