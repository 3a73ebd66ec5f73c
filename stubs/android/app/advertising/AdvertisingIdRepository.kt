/*
 * Stand-in for the ad service's advertising id (the ad service is not reached here): a random id,
 * made on first use and kept in the app's preferences "advertising" (key "id") until it is reset
 * there, as a device keeps its advertising id.
 */
package app.advertising

import android.content.Context
import java.util.UUID

class AdvertisingIdRepository(context: Context) {

    private val prefs = context.getSharedPreferences("advertising", Context.MODE_PRIVATE)

    fun advertisingId(): String =
        prefs.getString(ID, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(ID, it).apply() }

    private companion object {
        const val ID = "id"
    }
}
