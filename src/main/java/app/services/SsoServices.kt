package app.services

import app.callbacks.ForgotPasswordCallback
import app.model.UserInfo
import io.reactivex.Observable
import io.reactivex.Single
import model.ResourceResult

/** The parts of the sign-in that SsoSessionManager hands work to. */
interface AccountVerificationService {
    fun verify(token: String): Observable<ResourceResult<UserInfo>>
    fun resendVerification(email: String): Observable<ResourceResult<Unit>>
}

fun interface ClearSessionService {
    fun clear()
}

fun interface ForgotPasswordService {
    fun forgotPassword(email: String, callback: ForgotPasswordCallback)
}

fun interface RefreshTokenService {
    fun refreshToken(): Single<ResourceResult<Pair<String, String>>>
}

fun interface UserValidationService {
    fun validateUser(): Single<ResourceResult<UserInfo>>
}

/** Keeps what the user is told after the session ended. */
interface SsoNoticeStorage {
    fun add(notice: String?)

    /** The notices of this run, oldest first. */
    class Pending : SsoNoticeStorage {
        val notices = mutableListOf<String>()
        override fun add(notice: String?) {
            notice?.let { notices.add(it) }
        }
    }
}
