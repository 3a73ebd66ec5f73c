package updates

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Play's in-app updates for [activity]: an available update starts as an immediate update when
 * Play gives it a high priority (4 or 5), else as a flexible one downloaded in the background.
 */
class InAppUpdates(private val activity: Activity, private val appUpdateManager: AppUpdateManager) {

    interface Listener {
        fun onDownloadCompleted()
        fun onImmediateUpdateCancelled()
        fun onFlexibleUpdateCancelled()
        fun onProgressUpdate(current: Long, total: Long)
    }

    private var listener: Listener? = null
    private val installListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            InstallStatus.DOWNLOADING -> listener?.onProgressUpdate(state.bytesDownloaded(), state.totalBytesToDownload())
            InstallStatus.DOWNLOADED -> listener?.onDownloadCompleted()
        }
    }

    /** Listens to the download, and starts the update flow when Play has an update. */
    fun register() {
        appUpdateManager.registerListener(installListener)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            val type = if (info.updatePriority() >= 4) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
            when {
                info.installStatus() == InstallStatus.DOWNLOADED -> listener?.onDownloadCompleted()
                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(type) ->
                    appUpdateManager.startUpdateFlowForResult(info, type, activity, requestCode(type))
            }
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** A flow the user left without accepting was cancelled. */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_IMMEDIATE -> listener?.onImmediateUpdateCancelled()
            REQUEST_FLEXIBLE -> listener?.onFlexibleUpdateCancelled()
        }
    }

    /** Installs the downloaded update (the app restarts). */
    fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    fun destroy() = appUpdateManager.unregisterListener(installListener)

    companion object {
        const val REQUEST_IMMEDIATE = 4301
        const val REQUEST_FLEXIBLE = 4302

        private fun requestCode(type: Int) = if (type == AppUpdateType.IMMEDIATE) REQUEST_IMMEDIATE else REQUEST_FLEXIBLE
    }
}
