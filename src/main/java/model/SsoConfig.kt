package model

import flavor.FlavorConfig

/** The sign-in service's settings for this flavor; its links point at the server URL setting. */
class SsoConfig(private val flavorConfig: FlavorConfig, private val appPackage: String) {
    fun apiKey() = flavorConfig.ssoApiKey
    fun secret() = flavorConfig.ssoSecret
    fun siteName() = flavorConfig.ssoSiteName
    fun verificationUrl() = flavorConfig.serverUrl + "sso/verify"
    fun resetPasswordUrl() = flavorConfig.serverUrl + "sso/reset"
    fun getPackageName() = appPackage
}

/** A social sign-in provider: its [name] and the [loginUrl] that starts its sign-in. */
data class SsoProvider(val name: String, val loginUrl: String)
