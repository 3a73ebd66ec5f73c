/*
 * Wraps the LoginRadius SDK's callback-based reset-password-by-token call in an Observable, so
 * each subscription sends one request. Both the success and failure callbacks emit through onNext.
 * Callers therefore read the outcome from the ResourceResult, not from the stream's error channel.
 */
package app.auth.repository

import mapper.ErrorMapper
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.UpdateResponse
import model.ResourceResult
import io.reactivex.Observable

class PasswordResetRepository(
    private val errorMapper: ErrorMapper
) {

    /**
     * The reset token and both password values go into the query parameters as given. The
     * errorcode string from the failure callback is ignored, and only the throwable reaches
     * errorMapper.
     */
    fun resetPassword(resetToken: String, newPassword: String, confirmPassword: String): Observable<ResourceResult<Boolean>> =
        Observable.create { emitter ->
            AuthenticationAPI().resetPasswordByResetToken(
                QueryParams().also {
                    it.resetToken = resetToken
                    it.password = newPassword
                    it.confirmPassword = confirmPassword
                },
                object : AsyncHandler<UpdateResponse> {
                    override fun onSuccess(data: UpdateResponse) {
                        emitter.onNext(ResourceResult.success(true))
                    }

                    override fun onFailure(error: Throwable, errorcode: String) {
                        emitter.onNext(ResourceResult.error(errorMapper.map(error)))
                    }
                })
        }
}
