/*
 * Changes the account's username through the LoginRadius SDK, authorised by the given access
 * token, and exposes the result as a Single of ResourceResult<Boolean>. The query parameters are
 * built when updateUsername is called, and the SDK request runs on each subscription.
 */
package app.auth.repository

import mapper.ErrorMapper
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.UpdateResponse
import model.ResourceResult
import io.reactivex.Single

class UsernameUpdateRepository(private val errorMapper: ErrorMapper) {
    fun updateUsername(
        accessToken: String,
        nickname: String
    ): Single<ResourceResult<Boolean>> {

        val queryParams = QueryParams().also {
            it.access_token = accessToken
            it.username = nickname
        }
        return Single.create { emitter ->
            AuthenticationAPI().updateUsername(
                queryParams,
                object : AsyncHandler<UpdateResponse> {
                    override fun onSuccess(data: UpdateResponse) {
                        emitter.onSuccess(ResourceResult.success(true))
                    }

                    // errorMapper maps failures, which are emitted with onSuccess. Subscribers
                    // therefore inspect the ResourceResult instead of handling a Single error.
                    override fun onFailure(error: Throwable, errorcode: String) {
                        emitter.onSuccess(ResourceResult.error(errorMapper.map(error)))
                    }
                })
        }
    }
}
