package app.analytics.firebase

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import app.advertising.AdvertisingIdRepository
import app.analytics.api.AnalyticsConfig
import app.sso.SsoRepository
import com.google.firebase.analytics.FirebaseAnalytics
import flavor.FlavorConfig

/** Where the trackers log their events. */
interface FirebaseAnalyticsRepository {
    fun logEvent(name: String, params: Bundle)
}

/**
 * Logs to Firebase Analytics. Every event carries the publication (a default parameter), and the
 * user property "signed_in" is set as it is when the event is logged. The context, the config and
 * the advertising id are taken as the module hands them; nothing here reads them.
 */
class FirebaseAnalyticsRepositoryImpl(
    context: Context,
    analyticsConfig: AnalyticsConfig,
    private val firebaseAnalytics: FirebaseAnalytics,
    flavorConfig: FlavorConfig,
    advertisingIdRepository: AdvertisingIdRepository,
    private val ssoRepository: SsoRepository
) : FirebaseAnalyticsRepository {

    init {
        firebaseAnalytics.setDefaultEventParameters(bundleOf(PUBLICATION to flavorConfig.publicationName))
    }

    override fun logEvent(name: String, params: Bundle) {
        firebaseAnalytics.setUserProperty(SIGNED_IN, ssoRepository.isSignedIn().toString())
        firebaseAnalytics.logEvent(name, params)
    }

    private companion object {
        const val PUBLICATION = "publication"
        const val SIGNED_IN = "signed_in"
    }
}
