/*
 * Checks whether a nickname is free. Null or blank input is rejected locally, and other names go
 * to the LoginRadius SDK availability check inside a Single. The callbacks deliver every outcome
 * through onSuccess as a ResourceResult, including SDK failures. An empty name and a taken name
 * both produce a code -7 error tied to the nickname field with the existing-username message. The
 * request is built once per call, and the SDK call runs on each subscription.
 */
package app.auth.repository

import android.content.Context
import auth.R
import mapper.ErrorMapper
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.CheckAvailability
import model.ErrorResult
import model.ResourceResult
import io.reactivex.Single
import java.net.UnknownHostException

class UsernameAvailabilityRepository {
    fun checkUsernameAvailability(
        nickname: String?,
        errorMapper: ErrorMapper,
        context: Context
    ): Single<ResourceResult<Boolean>> {
        // isBlank also covers whitespace-only names, so "  " never reaches the SDK. It gets the
        // same field error that a taken name gets.
        return if (nickname == null || nickname.isBlank()) {
            Single.just(
                ResourceResult.error(
                    ErrorResult.ErrorResultBuilder(-7)
                        .setMessage(context.getString(R.string.trinity_mirror_error_exist_username))
                        .setField("nickname")
                        .build()
                )
            )
        } else {
            val queryParams = QueryParams().also {
                it.username = nickname
            }
            Single.create { emitter ->
                AuthenticationAPI().checkUsernameAvailability(
                    queryParams,
                    object : AsyncHandler<CheckAvailability> {
                        override fun onSuccess(data: CheckAvailability) {
                            // isExist true means the name is taken, which becomes the nickname
                            // field error. False becomes success(true).
                            if (data.isExist) {
                                emitter.onSuccess(
                                    ResourceResult.error(
                                        ErrorResult.ErrorResultBuilder(-7)
                                            .setMessage(context.getString(R.string.trinity_mirror_error_exist_username))
                                            .setField("nickname")
                                            .build()
                                    )
                                )
                            } else {
                                emitter.onSuccess(ResourceResult.success(true))
                            }
                        }

                        override fun onFailure(throwable: Throwable, errorcode: String) {
                            emitter.onSuccess(
                                ResourceResult.error(
                                    if (throwable is UnknownHostException) {
                                        ErrorResult.ErrorResultBuilder(-2)
                                            .setMessage(
                                                context.getString(R.string.trinity_mirror_error_no_connection)
                                            ).build()
                                    } else errorMapper.map(throwable)
                                )
                            )
                        }
                    })
            }
        }
    }
}
