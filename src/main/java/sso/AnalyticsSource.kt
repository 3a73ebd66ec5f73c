package sso

/** Where a sign-in tracked for analytics came from: the method its event names. */
object AnalyticsSource {
    object Login {
        const val Default = "login"
    }
}
