/*
 * Models changes of the signed-in user as a sealed hierarchy. The companion's factory functions
 * build each case and return the base type.
 */
package com.jaltevio.domain.model.auth

import app.model.UserInfo

/** A change of the signed-in user, with the user and, for a sign-in, where it started. */
sealed class SsoEvent(val userInfo: UserInfo?, val origin: SsoEventOrigin? = null) {
    class LoggedIn(userInfo: UserInfo, origin: SsoEventOrigin?) : SsoEvent(userInfo, origin)
    /**
     * LoggedOut is the only case that accepts a null user, and LoggedIn is the only one that
     * passes an origin to the base.
     */
    class LoggedOut(userInfo: UserInfo?) : SsoEvent(userInfo)
    class Updated(userInfo: UserInfo) : SsoEvent(userInfo)
    class Fetched(userInfo: UserInfo) : SsoEvent(userInfo)
    class AccountVerified(userInfo: UserInfo) : SsoEvent(userInfo)

    /** What asked the user to sign in. */
    sealed class SsoEventOrigin {
        /**
         * Bookmarks also records what prompted the sign-in, and Teaser is the only trigger.
         */
        data class Bookmarks(val trigger: Trigger) : SsoEventOrigin()
        object NewsDigest : SsoEventOrigin()
        object Puzzle : SsoEventOrigin()
        object MyAccount : SsoEventOrigin()
    }

    enum class Trigger { Teaser }

    companion object {
        /**
         * origin defaults to null, so a sign-in without a known source needs no argument.
         */
        fun loggedIn(userInfo: UserInfo, origin: SsoEventOrigin? = null): SsoEvent = LoggedIn(userInfo, origin)
        fun loggedOut(userInfo: UserInfo?): SsoEvent = LoggedOut(userInfo)
        fun userUpdated(userInfo: UserInfo): SsoEvent = Updated(userInfo)
        fun userFetched(userInfo: UserInfo): SsoEvent = Fetched(userInfo)
        fun accountVerified(userInfo: UserInfo): SsoEvent = AccountVerified(userInfo)
    }
}
