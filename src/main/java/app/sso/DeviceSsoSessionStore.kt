package app.sso

import android.content.Context
import app.model.UserInfo
import com.google.gson.Gson
import model.ErrorResult
import model.ResourceResult

/** Keeps the signed-in user's profile on the device. */
class DeviceSsoSessionStore(context: Context) : SsoSessionStore {
    private val preferences = context.getSharedPreferences("sso_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** An error result without data when no user is stored. */
    override fun loadUser(): ResourceResult<UserInfo> = preferences.getString(USER, null)
        ?.let { ResourceResult.success(gson.fromJson(it, UserInfo::class.java)) }
        ?: ResourceResult.error(ErrorResult.ErrorResultBuilder(0).setMessage("No user is signed in").build())

    override fun hasStoredUser() = preferences.contains(USER)

    override fun onSessionUpdated(session: UserInfo) = storeUser(session)

    /** No single sign-on is shared with other apps in this build. */
    override fun isSsoEnabled() = false

    override fun storeUser(userInfo: UserInfo) {
        preferences.edit().putString(USER, gson.toJson(userInfo)).apply()
    }

    override fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val USER = "user"
    }
}
