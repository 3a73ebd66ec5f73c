/*
 * Wraps the SDK's callback-based profile call in a Single. Both callbacks emit through onSuccess,
 * so a failed call arrives as an error result, not as onError.
 */
package app.auth.repository

import app.model.UserInfo
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.UserProfile
import io.reactivex.Single
import mapper.ErrorMapper
import model.ResourceResult
import model.SsoConfig

/** The profile of the account an access token belongs to; a failure arrives as an error result. */
class FetchProfileUseCase(ssoConfig: SsoConfig, private val errorMapper: ErrorMapper) {
    /**
     * The request starts anew on each subscription; the errorcode string is not used, and only the
     * throwable goes to ErrorMapper.
     */
    fun execute(accessToken: String): Single<ResourceResult<UserInfo>> = Single.create { emitter ->
        AuthenticationAPI().getProfile(
            QueryParams().also { it.access_token = accessToken },
            object : AsyncHandler<UserProfile> {
                override fun onSuccess(data: UserProfile) {
                    emitter.onSuccess(ResourceResult.success(data.toUserInfo()))
                }

                override fun onFailure(error: Throwable, errorcode: String) {
                    emitter.onSuccess(ResourceResult.error(errorMapper.map(error)))
                }
            })
    }
}

/**
 * Arguments are positional: uid, email, first and last name, user name and the email-verified
 * flag, in UserInfo's constructor order; VerifyEmailUseCase reuses this mapping.
 */
internal fun UserProfile.toUserInfo() = UserInfo(uid, email, firstName, lastName, userName, emailVerified)
