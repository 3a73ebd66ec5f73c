package app.analytics.chartbeat

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.analytics.api.ChartbeatConfig

/**
 * Sees the app's activities start and stop. When the last started one stops (not for a
 * configuration change), the app is out of sight and ChartbeatManager's record leaves the page
 * being viewed.
 */
class ChartbeatLifecycleCallbacks(private val config: ChartbeatConfig) : Application.ActivityLifecycleCallbacks {

    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        started--
        if (started == 0 && !activity.isChangingConfigurations && config.isEnabled) {
            ChartbeatManager.leaveView(ChartbeatManager.record(activity))
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
