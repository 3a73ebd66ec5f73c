package appinfo

/** What the app tells about itself: its name and the version it runs. */
data class AppInfo(val appName: String, val version: Int)
