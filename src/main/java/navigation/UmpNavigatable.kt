package navigation

import android.app.Activity
import app.consent.ConsentService
import progress.ProgressListener

/**
 * The consent check (the ad service's UMP): brings the consent state up to date and, where the
 * user's consent is still required, shows the consent form over the listener's activity.
 */
class UmpNavigatable(private val listener: Listener, private val consentService: ConsentService) {

    interface Listener : ProgressListener {
        fun getActivity(): Activity
    }

    fun check() {
        listener.showProgress()
        consentService.requestConsentInfoUpdate { isRequired ->
            listener.hideProgress()
            if (isRequired) consentService.showConsentForm(listener.getActivity())
        }
    }
}
