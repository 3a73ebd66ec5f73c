package com.jaltevio.article.ui.wrapper

/** Why a deep link could not be opened. */
sealed class DeepLinkError {
    object NotFound : DeepLinkError()
    data class UnresolvedUrl(val url: String) : DeepLinkError()
    data class Http(val throwable: Throwable) : DeepLinkError()
}

/** Logged for a link on the app's own domain, which is never opened outside. */
class DeepLinkException : Exception("deep link on the app's own domain")
