/*
 * Asks the LoginRadius SDK to resend the verification email for one address, exposed as an
 * Observable of ResourceResult<Unit>. The request body is a JSON object holding only an email
 * property. The request is sent only once the Observable is subscribed, and it is sent again on
 * each subscription.
 */
package app.auth.repository

import mapper.ErrorMapper
import com.google.gson.JsonObject
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.register.RegisterResponse
import model.ResourceResult
import io.reactivex.Observable

class ResendVerificationRepository {

    fun resendVerificationEmail(
        email: String,
        errorMapper: ErrorMapper
    ): Observable<ResourceResult<Unit>> = Observable.create { emitter ->
        AuthenticationAPI().resendEmailVerification(
            QueryParams(),
            JsonObject().also { jsonObject -> jsonObject.addProperty("email", email) },
            object : AsyncHandler<RegisterResponse> {
                override fun onSuccess(response: RegisterResponse) {
                    emitter.onNext(
                        ResourceResult.success(Unit)
                    )
                }

                // The caller-supplied errorMapper maps the failure, which is emitted as an onNext
                // error item. The errorcode string is ignored.
                override fun onFailure(error: Throwable, errorcode: String) {
                    emitter.onNext(
                        ResourceResult.error(errorMapper.map(error))
                    )
                }
            }
        )
    }
}
