/*
 * Builds the analytics objects: a Firebase repository and a Chartbeat manager come first, and each
 * tracker factory then takes one or both of them as arguments, so callers must create those two
 * before any tracker. The composite tracker combines both backends with the advertising
 * identifier. The lifecycle callbacks are built from the Chartbeat part of the analytics config.
 * The object keeps no state and constructs a new instance on every call, so sharing one repository
 * or manager across trackers is up to the caller.
 */
package app.analytics

import android.app.Application
import android.content.Context
import app.advertising.AdvertisingIdRepository
import app.analytics.api.AnalyticsConfig
import app.analytics.api.AnalyticsTracker
import app.analytics.api.ConsentTracker
import app.analytics.api.ErrorTracker
import app.analytics.api.EventTracker
import app.analytics.api.ExperimentTracker
import app.analytics.api.PageViewTracker
import app.analytics.api.SessionTracker
import app.analytics.api.ShortcutTracker
import app.analytics.api.TopicTracker
import app.analytics.api.UserTracker
import app.analytics.chartbeat.ChartbeatLifecycleCallbacks
import app.analytics.chartbeat.ChartbeatManager
import app.analytics.firebase.CompositeAnalyticsTracker
import app.analytics.firebase.ConsentTrackerImpl
import app.analytics.firebase.ErrorTrackerImpl
import app.analytics.firebase.EventTrackerImpl
import app.analytics.firebase.ExperimentTrackerImpl
import app.analytics.firebase.FirebaseAnalyticsRepository
import app.analytics.firebase.FirebaseAnalyticsRepositoryImpl
import app.analytics.firebase.PageViewTrackerImpl
import app.analytics.firebase.SessionTrackerImpl
import app.analytics.firebase.ShortcutTrackerImpl
import app.analytics.firebase.TopicTrackerImpl
import app.analytics.firebase.UserTrackerImpl
import app.sso.SsoRepository
import com.google.firebase.analytics.FirebaseAnalytics
import flavor.FlavorConfig

object AnalyticsModule {

    /**
     * Only config.chartbeatConfig is passed on. Android calls the returned callbacks only after
     * they are registered on the Application.
     */
    fun createLifecycleCallbacks(config: AnalyticsConfig): Application.ActivityLifecycleCallbacks {
        return ChartbeatLifecycleCallbacks(config.chartbeatConfig)
    }

    fun createAnalyticsTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
        chartbeatManager: ChartbeatManager,
        advertisingIdRepository: AdvertisingIdRepository
    ): AnalyticsTracker {
        // advertisingId() runs here, once per construction. The tracker receives that result, not
        // the repository, so it does not query the repository again later.
        return CompositeAnalyticsTracker(
            firebaseAnalyticsRepository = firebaseAnalyticsRepository,
            chartbeatManager = chartbeatManager,
            advertisingId = advertisingIdRepository.advertisingId()
        )
    }

    fun createFirebaseRepository(
        context: Context,
        analyticsConfig: AnalyticsConfig,
        flavorConfig: FlavorConfig,
        advertisingIdRepository: AdvertisingIdRepository,
        ssoRepository: SsoRepository,
    ): FirebaseAnalyticsRepository {
        // FirebaseAnalytics.getInstance gives the SDK's shared instance for this context. The
        // advertising id and SSO repositories are passed in whole, so unlike the composite tracker
        // this repository can consult them after it is built.
        return FirebaseAnalyticsRepositoryImpl(
            context = context,
            analyticsConfig = analyticsConfig,
            firebaseAnalytics = FirebaseAnalytics.getInstance(context),
            flavorConfig = flavorConfig,
            advertisingIdRepository = advertisingIdRepository,
            ssoRepository = ssoRepository
        )
    }

    /**
     * Page view, event, user and topic trackers also receive the ChartbeatManager. Consent,
     * session, experiment, shortcut and error trackers get only the Firebase repository.
     */
    fun createPageViewTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
        chartbeatManager: ChartbeatManager
    ): PageViewTracker {
        return PageViewTrackerImpl(firebaseAnalyticsRepository, chartbeatManager)
    }

    fun createEventTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
        chartbeatManager: ChartbeatManager
    ): EventTracker {
        return EventTrackerImpl(firebaseAnalyticsRepository, chartbeatManager)
    }

    fun createUserTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
        chartbeatManager: ChartbeatManager
    ): UserTracker {
        return UserTrackerImpl(firebaseAnalyticsRepository, chartbeatManager)
    }

    fun createConsentTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository
    ): ConsentTracker {
        return ConsentTrackerImpl(firebaseAnalyticsRepository)
    }

    fun createSessionTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository
    ): SessionTracker {
        return SessionTrackerImpl(firebaseAnalyticsRepository)
    }

    fun createExperimentTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository
    ): ExperimentTracker {
        return ExperimentTrackerImpl(firebaseAnalyticsRepository)
    }

    fun createShortcutTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository
    ): ShortcutTracker {
        return ShortcutTrackerImpl(firebaseAnalyticsRepository)
    }

    fun createTopicTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository,
        chartbeatManager: ChartbeatManager
    ): TopicTracker {
        return TopicTrackerImpl(firebaseAnalyticsRepository, chartbeatManager)
    }

    fun createErrorTracker(
        firebaseAnalyticsRepository: FirebaseAnalyticsRepository
    ): ErrorTracker {
        return ErrorTrackerImpl(firebaseAnalyticsRepository)
    }

    fun createChartbeatManager(
        context: Context,
        config: AnalyticsConfig,
        flavorConfig: FlavorConfig,
    ): ChartbeatManager {
        // The Chartbeat API key comes from the flavor config, not from AnalyticsConfig, so it can
        // differ per build flavor while the same analytics config is passed in.
        return ChartbeatManager(
            context = context,
            config = config,
            apiKey = flavorConfig.chartbeatKey()
        )
    }
}
