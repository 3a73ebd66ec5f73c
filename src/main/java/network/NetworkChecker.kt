package network

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device has a network connection now, as Android's ConnectivityManager tells it. */
class NetworkChecker(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
