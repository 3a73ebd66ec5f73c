package startup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jaltevio.main.App
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * The app's startup: fetches the config from the news API and syncs it into the local database,
 * and fetches the remote flags. A failed fetch or sync keeps what the last one stored.
 */
class StartupViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as App

    private val configSync: Disposable = app.remoteService.getConfig()
        .flatMapCompletable(app.configSyncCoordinator::sync)
        .subscribeOn(app.schedulerProvider.io())
        .subscribe({ Timber.d("Config synced") }, { throwable -> Timber.e(throwable) })

    private val remoteFlags: Disposable = app.remoteConfig.fetch()
        .subscribeOn(app.schedulerProvider.io())
        .subscribe({ Timber.d("Remote flags fetched") }, { throwable -> Timber.w(throwable) })

    override fun onCleared() {
        configSync.dispose()
        remoteFlags.dispose()
    }
}
