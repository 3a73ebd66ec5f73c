package app.auth.token

import android.content.Context
import java.util.function.Supplier

/** The session's access and refresh tokens, kept on the device. */
class SsoTokenUtil(context: Context) {
    private val preferences = context.getSharedPreferences("sso_tokens", Context.MODE_PRIVATE)

    /** An empty string when no access token is stored. */
    fun accessToken(): String = preferences.getString(ACCESS_TOKEN, null).orEmpty()

    /** The stored refresh token, read at each get (null when none). */
    fun refreshTokenPreference() = Supplier<String?> { preferences.getString(REFRESH_TOKEN, null) }

    fun saveAccessToken(token: String) = preferences.edit().putString(ACCESS_TOKEN, token).apply()

    fun saveRefreshToken(token: String) = preferences.edit().putString(REFRESH_TOKEN, token).apply()

    fun clear() = preferences.edit().clear().apply()

    private companion object {
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
    }
}
