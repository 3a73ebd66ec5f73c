package app.sso

import app.model.UserInfo as EmptyResponse
import model.ResourceResult

/**
 * Session values travel as EmptyResponse, and the current state is wrapped in ResourceResult.
 */
interface SsoSessionStore {
    fun loadUser(): ResourceResult<EmptyResponse>
    fun hasPendingSso(): Boolean
    fun onSessionUpdated(session: EmptyResponse)
    fun isSsoEnabled(): Boolean
    fun storeUser(userInfo: EmptyResponse)
    fun clear()
}
