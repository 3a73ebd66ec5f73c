package ssoerrors

import model.ErrorResult

/** What a sign-in error is reported as. */
sealed class SsoErrorEvent {
    data class Dismissed(val error: ErrorResult) : SsoErrorEvent()
    data class Cancelled(val error: ErrorResult) : SsoErrorEvent()
    data class Failure(val error: ErrorResult) : SsoErrorEvent()
    data class Unknown(val error: ErrorResult) : SsoErrorEvent()
}
