package app.analytics.api

class AnalyticsConfig(val chartbeatConfig: ChartbeatConfig = ChartbeatConfig())

/** Whether Chartbeat is told what the user views. */
class ChartbeatConfig(val isEnabled: Boolean = true)
