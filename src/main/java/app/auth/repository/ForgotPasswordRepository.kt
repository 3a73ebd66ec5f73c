/*
 * Starts the SDK's forgot-password request for an email and reports its outcome to the callback as
 * a ResourceResult.
 */
package app.auth.repository

import app.callbacks.ForgotPasswordCallback
import app.services.ForgotPasswordService
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.UpdateResponse
import mapper.ErrorMapper
import model.ResourceResult

/** Has the sign-in service mail a password reset link to the address. */
class ForgotPasswordRepository(private val errorMapper: ErrorMapper) : ForgotPasswordService {
    /**
     * On success the callback gets a result holding true; on failure it gets the throwable mapped
     * by ErrorMapper, and the errorcode string is not used.
     */
    override fun forgotPassword(email: String, callback: ForgotPasswordCallback) {
        AuthenticationAPI().forgotPassword(
            QueryParams().also { it.email = email },
            object : AsyncHandler<UpdateResponse> {
                override fun onSuccess(data: UpdateResponse) = callback.onResult(ResourceResult.success(true))

                override fun onFailure(error: Throwable, errorcode: String) =
                    callback.onResult(ResourceResult.error(errorMapper.map(error)))
            })
    }
}
