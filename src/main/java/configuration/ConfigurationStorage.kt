package configuration

import android.content.Context
import android.content.SharedPreferences

/** The URLs the config sync stores, kept on the device. */
class ConfigurationStorage(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getIconsFontFileUrl(): String? = preferences.getString(KEY_ICONS_FONT_FILE_URL, null)

    /** The dev mode's API end point, while one is set, else the config's. */
    fun getArticleApiUrl(): String? =
        preferences.getString(KEY_API_END_POINT, null) ?: preferences.getString(KEY_ARTICLE_API_URL, null)

    fun getListApiUrl(): String? = preferences.getString(KEY_LIST_API_URL, null)

    fun setIconsFontFileUrl(url: String) = put(KEY_ICONS_FONT_FILE_URL, url)

    fun setArticleApiUrl(url: String) = put(KEY_ARTICLE_API_URL, url)

    fun setListApiUrl(url: String) = put(KEY_LIST_API_URL, url)

    /** Sets the API end point that dev mode chose; null goes back to the config's. */
    fun setApiEndPoint(url: String?) {
        preferences.edit().putString(KEY_API_END_POINT, url).apply()
    }

    private fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    companion object {
        private const val FILE_NAME = "configuration_storage"
        private const val KEY_ICONS_FONT_FILE_URL = "icons_font_file_url"
        private const val KEY_ARTICLE_API_URL = "article_api_url"
        private const val KEY_LIST_API_URL = "list_api_url"
        private const val KEY_API_END_POINT = "api_end_point"
    }
}
