package app.sso

import app.resource.EmptyResponse
import app.resource.ResourceResult

/**
 * Session values travel as EmptyResponse, and the current state is wrapped in ResourceResult.
 */
interface SsoSessionStore {
    fun getSessionState(): ResourceResult<EmptyResponse>
    fun hasPendingSso(): Boolean
    fun onSessionUpdated(session: EmptyResponse)
    fun isSsoEnabled(): Boolean
    fun onSessionRemoved(session: EmptyResponse)
    fun clear()
}
