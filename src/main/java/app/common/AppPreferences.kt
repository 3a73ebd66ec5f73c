/*
 * Wraps one private SharedPreferences file that holds app-wide values: the first-launch flag, an
 * installation identifier, the tutorial-shown flag, a reset app code, extra text size,
 * notifications and dev mode. Each getter reads one key and falls back to a fixed default when the
 * key is absent. Each setter writes one key through apply(), which updates the in-memory values at
 * once and writes to disk later, so a getter called straight after sees the new value. No call
 * order is required.
 */
package app.common

import android.content.Context
import android.content.SharedPreferences

class AppPreferences (context: Context) {

    /**
     * Opened once per instance in MODE_PRIVATE, so only this app can read the file; every instance
     * built with the same file name shares the same stored values.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(APP_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)

    fun setResetBelowAppCode(appCode: Int) {
        preferences.edit().putInt(TAG_RESET_BELLOW_APP_CODE, appCode).apply()
    }

    /**
     * Checks only that the key exists, not whether the stored value is usable.
     */
    fun hasInstallationIdentifier(): Boolean = preferences.contains(TAG_INSTALLATION_IDENTIFIER)

    fun getInstallationIdentifier(): String? = preferences.getString(TAG_INSTALLATION_IDENTIFIER, null)

    /**
     * Returns -1 until setResetBelowAppCode has stored a value.
     */
    fun getResetBelowAppCode(): Int = preferences.getInt(TAG_RESET_BELLOW_APP_CODE, -1)

    /**
     * Returns 0, meaning no extra size, until setTextExtraSize is called.
     */
    fun getTextExtraSize() = preferences.getInt(TAG_TEXT_EXTRA_SIZE, 0)


    /**
     * Stays true until setNotFirstLaunch writes false; the key is never reset back to true.
     */
    fun isFirstLaunch(): Boolean = preferences.getBoolean(TAG_IS_FIRST_LAUNCH, true)

    fun isNewUserTutorialShown(): Boolean = preferences.getBoolean(TAG_IS_NEW_USER_TUTORIAL_SHOWN, false)

    fun setNotFirstLaunch() {
        preferences.edit().putBoolean(TAG_IS_FIRST_LAUNCH, false).apply()
    }

    /**
     * Passing null to an editor's putString removes the key, so hasInstallationIdentifier then
     * returns false.
     */
    fun setInstallationIdentifier(installationIdentifier: String?) {
        preferences.edit().putString(TAG_INSTALLATION_IDENTIFIER, installationIdentifier )
            .apply()
    }

    fun markNewUserTutorialShown() {
        preferences.edit().putBoolean(TAG_IS_NEW_USER_TUTORIAL_SHOWN, true).apply()
    }

    fun setTextExtraSize(extraSize: Int) {
        preferences.edit().putInt(TAG_TEXT_EXTRA_SIZE, extraSize).apply()
    }

    /** The my account screen's flags; notifications are on until turned off. */
    fun isNotificationsEnabled(): Boolean = preferences.getBoolean(TAG_NOTIFICATIONS_ENABLED, true)

    fun setNotificationsEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(TAG_NOTIFICATIONS_ENABLED, enabled).apply()
    }

    fun isDevModeEnabled(): Boolean = preferences.getBoolean(TAG_DEV_MODE_ENABLED, false)

    fun setDevModeEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(TAG_DEV_MODE_ENABLED, enabled).apply()
    }

    companion object {

        private const val APP_PREFERENCES_FILE_NAME = "mirror_common_shar_pref"

        private const val TAG_IS_FIRST_LAUNCH = "TAG_IS_FIRST_LAUNCH"
        private const val TAG_INSTALLATION_IDENTIFIER = "TAG_INSTALLATION_IDENTIFIER"
        private const val TAG_IS_NEW_USER_TUTORIAL_SHOWN = "TAG_IS_NEW_USER_TUTORIAL_SHOWN"
        /**
         * The stored key text is what existing saved values are read by, so changing this string
         * would make getResetBelowAppCode return -1 for them.
         */
        private const val TAG_RESET_BELLOW_APP_CODE = "TAG_RESET_BELLOW_APP_CODE"
        private const val TAG_TEXT_EXTRA_SIZE = "TAG_TEXT_EXTRA_SIZE"
        private const val TAG_NOTIFICATIONS_ENABLED = "TAG_NOTIFICATIONS_ENABLED"
        private const val TAG_DEV_MODE_ENABLED = "TAG_DEV_MODE_ENABLED"
    }


}
