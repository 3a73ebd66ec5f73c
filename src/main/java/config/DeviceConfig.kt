package config

import android.content.Context
import app.resources.BoolIds

/**
 * What kind of device the app runs on, read from the resources the screen size selects.
 */
class DeviceConfig(private val context: Context) {

    fun isTablet(): Boolean = context.resources.getBoolean(BoolIds.is_tablet)
}
