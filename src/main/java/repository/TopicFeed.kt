package repository

import configuration.ConfigurationStorage
import io.reactivex.Single

/** Where topic feeds come from (the list API URL the config sync stored), and whether topics are loading. */
class TopicFeed(private val configurationStorage: ConfigurationStorage) {
    @Volatile
    var isLoading = false
        private set

    /** Fails while no config has been synced. */
    fun getListApiUrl(): Single<String> = Single.fromCallable { requireNotNull(configurationStorage.getListApiUrl()) }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }
}
