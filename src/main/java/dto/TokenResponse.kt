package dto

/** A new session token pair. */
data class TokenResponse(val accessToken: String, val refreshToken: String)
