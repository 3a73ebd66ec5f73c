package com.jaltevio.auth.data.api.request

/** The header and bodies of the sign-in proxy's calls. */
object ProxyNewsApiBody {
    /** The proxy tells the app's clients apart by this header. */
    fun authHeader() = "Bearer android"

    /** A sott valid for ten minutes. */
    fun sottBody() = mapOf("timeDifference" to "10")

    fun refreshBody(refreshToken: String) = mapOf("refresh_token" to refreshToken)
}
