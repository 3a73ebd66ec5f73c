package app.sso

import app.model.UserInfo
import model.ResourceResult

/**
 * Session values travel as UserInfo, and the current state is wrapped in ResourceResult.
 */
interface SsoSessionStore {
    fun loadUser(): ResourceResult<UserInfo>
    fun hasStoredUser(): Boolean
    fun onSessionUpdated(session: UserInfo)
    fun isSsoEnabled(): Boolean
    fun storeUser(userInfo: UserInfo)
    fun clear()
}
