/*
 * Sends consents and folds every outcome into a ResourceResult rather than an error signal.
 */
package app.auth.repository

import android.content.Context
import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import consent.ConsentForms
import io.reactivex.Observable
import mapper.ErrorMapper
import model.ErrorResult
import model.ResourceResult

/** Sends the user's consents to the sign-in proxy; every outcome arrives as a result. */
class ConsentsUpdateUseCase(private val context: Context, private val remoteService: LoginRadiusRemoteService.Endpoints) {
    /**
     * An unsuccessful response becomes an error result with code 0 and the response's message; an
     * error signal is caught by onErrorReturn and mapped by a new ErrorMapper.
     */
    fun execute(apiKey: String, accessToken: String, consents: ConsentForms): Observable<ResourceResult<Boolean>> =
        remoteService.updateConsents(apiKey, accessToken, consents)
            .map { response ->
                if (response.isSuccessful) ResourceResult.success(true)
                else ResourceResult.error(ErrorResult.ErrorResultBuilder(0).setMessage(response.message()).build())
            }
            .onErrorReturn { ResourceResult.error(ErrorMapper(context).map(it)) }
}
