package mapper

import android.content.Context
import auth.R
import com.loginradius.androidsdk.response.LoginRadiusException
import java.io.IOException
import model.ErrorResult

/**
 * Turns a failure into the app's error: no connection is -2, a refused or expired access token
 * -41 (the session is refreshed), any other refusal of the sign-in service -24, the rest 0.
 */
class ErrorMapper(private val context: Context) {
    fun map(error: Throwable): ErrorResult = when (error) {
        is IOException -> ErrorResult.ErrorResultBuilder(-2)
            .setMessage(context.getString(R.string.trinity_mirror_error_no_connection))
        is LoginRadiusException ->
            ErrorResult.ErrorResultBuilder(if (error.errorCode == LoginRadiusException.ACCESS_TOKEN_INVALID) -41 else -24)
                .setMessage(error.message)
        else -> ErrorResult.ErrorResultBuilder(0).setMessage(error.message)
    }.build()
}
