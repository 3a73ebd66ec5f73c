/*
 * Stand-in for the LoginRadius Android SDK (a sign-in service; not served by any registry): its
 * setup and the login screens' builders, with only the members the app calls. The settings last
 * as long as the app's process (one Application).
 */
package com.loginradius.androidsdk.helper

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.content.Intent
import com.loginradius.androidsdk.activity.WebLoginActivity

class LoginRadiusSDK {

    class Initialize {
        fun setApiKey(apiKey: String) { settings().apiKey = apiKey }
        fun setSiteName(siteName: String) { settings().siteName = siteName }
        fun setVerificationUrl(url: String) { settings().verificationUrl = url }
        fun setResetPasswordUrl(url: String) { settings().resetPasswordUrl = url }
    }

    /** Sign-in in the service's web page; [setRequired] says whether the user may skip it. */
    class WebLogin {
        private var isRequired = true
        private var provider: String? = null
        fun setRequired(required: Boolean) { isRequired = required }
        fun setProvider(provider: String) { this.provider = provider }

        /** Opens the sign-in dialog of the provider; it answers as [activity]'s result for [requestCode]. */
        fun startWebLogin(activity: Activity, requestCode: Int) = activity.startActivityForResult(
            Intent(activity, WebLoginActivity::class.java).putExtra(WebLoginActivity.PROVIDER, provider), requestCode
        )
    }

    /** Sign-in in the app's own screens. */
    class NativeLogin {
        private var isRequired = true
        fun setRequired(required: Boolean) { isRequired = required }
    }

    internal class Settings(val app: Application?) {
        var apiKey: String? = null
        var siteName: String? = null
        var verificationUrl: String? = null
        var resetPasswordUrl: String? = null
    }

    companion object {
        private var current = Settings(null)

        internal fun settings(): Settings {
            val app = ActivityThread.currentApplication()
            if (current.app !== app) current = Settings(app)
            return current
        }

        /** True once an API key and a site name are set. */
        @JvmStatic
        fun validate(): Boolean = settings().run { !apiKey.isNullOrBlank() && !siteName.isNullOrBlank() }
    }
}
