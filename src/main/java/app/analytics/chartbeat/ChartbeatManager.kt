package app.analytics.chartbeat

import android.content.Context
import android.content.SharedPreferences
import app.analytics.api.AnalyticsConfig

/**
 * What Chartbeat is told. No Chartbeat SDK is served, so the manager keeps its own plain record in
 * the app's preferences "chartbeat": the account ([apiKey]), the page being viewed ("view_id",
 * "view_title") and how often the user interacted with it ("engaged"). Nothing is recorded while
 * the config has Chartbeat off.
 */
class ChartbeatManager(context: Context, config: AnalyticsConfig, private val apiKey: String) {

    private val record = record(context)
    private val isEnabled = config.chartbeatConfig.isEnabled

    fun trackView(viewId: String, title: String) {
        if (isEnabled) {
            record.edit().putString(ACCOUNT, apiKey).putString(VIEW_ID, viewId).putString(VIEW_TITLE, title)
                .putInt(ENGAGED, 0).apply()
        }
    }

    fun userInteracted() {
        if (isEnabled) record.edit().putInt(ENGAGED, record.getInt(ENGAGED, 0) + 1).apply()
    }

    fun userLeftView() {
        if (isEnabled) leaveView(record)
    }

    internal companion object {
        private const val ACCOUNT = "account"
        private const val VIEW_ID = "view_id"
        private const val VIEW_TITLE = "view_title"
        private const val ENGAGED = "engaged"

        fun record(context: Context): SharedPreferences = context.getSharedPreferences("chartbeat", Context.MODE_PRIVATE)

        fun leaveView(record: SharedPreferences) = record.edit().remove(VIEW_ID).remove(VIEW_TITLE).remove(ENGAGED).apply()
    }
}
