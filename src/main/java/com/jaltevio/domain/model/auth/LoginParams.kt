package com.jaltevio.domain.model.auth

/** An email sign-in: the address, the password, and whether the screen shows the redirect note. */
data class LoginParams(val email: String, val password: String, val shouldShowRedirect: Boolean)
