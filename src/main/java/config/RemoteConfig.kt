package config

import android.content.Context
import com.jaltevio.news.remote.RemoteService
import io.reactivex.Completable

/**
 * The app's remote flags: fetched from the news server's remote_config.json (a JSON object of
 * flag names to booleans) and kept on the device; a flag never fetched is off.
 */
class RemoteConfig(context: Context, private val endpoints: RemoteService.Endpoints) {
    private val preferences = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)

    fun isEnabled(key: String): Boolean = preferences.getBoolean(key, false)

    fun fetch(): Completable = endpoints.getRemoteConfig()
        .doOnSuccess { flags -> preferences.edit().apply { flags.forEach { (key, on) -> putBoolean(key, on) } }.apply() }
        .ignoreElement()
}
