/*
 * Stand-in for the ad service's consent check (UMP; not served): the user's answer is kept in the
 * app's preferences "consent" (key "status": "obtained" or "declined"). Until there is one, consent
 * is required, and the consent form is a plain dialog that asks for it and stores the answer.
 */
package app.consent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

class ConsentService(context: Context) {

    private val prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    fun status(): String? = prefs.getString(STATUS, null)

    /** Tells [onUpdated] whether the user's consent is still required. */
    fun requestConsentInfoUpdate(onUpdated: (isRequired: Boolean) -> Unit) = onUpdated(status() == null)

    fun showConsentForm(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Your privacy")
            .setMessage("May we and our partners use your data to show you personalised adverts?")
            .setCancelable(false)
            .setPositiveButton("Consent") { _, _ -> store("obtained") }
            .setNegativeButton("Do not consent") { _, _ -> store("declined") }
            .show()
    }

    private fun store(status: String) = prefs.edit().putString(STATUS, status).apply()

    private companion object {
        const val STATUS = "status"
    }
}
