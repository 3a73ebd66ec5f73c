package startup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jaltevio.main.App
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * The app's startup: fetches the config from the news API and syncs it into the local database.
 * A failed fetch or sync keeps what the last sync stored.
 */
class StartupViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as App

    private val configSync: Disposable = app.remoteService.getConfig()
        .flatMapCompletable(app.configSyncCoordinator::sync)
        .subscribeOn(app.schedulerProvider.io())
        .subscribe({ Timber.d("Config synced") }, { throwable -> Timber.e(throwable) })

    override fun onCleared() {
        configSync.dispose()
    }
}
