package rating

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RatingBar
import com.google.android.play.core.review.ReviewManagerFactory
import com.jaltevio.main.R

/** Asking the user to rate the app: a rate dialog of our own, or Play's in-app review. */
object Rating {

    fun create(activity: Activity) = Builder(activity)

    /** Asks Play for a review flow and launches it; Play decides whether it shows. */
    fun request(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnSuccessListener { manager.launchReviewFlow(activity, it) }
    }

    /**
     * The rate dialog: shown at the [count]th launch (each show() counts one), and again [count]
     * launches after "later", never after "rate" or "no". [mode] is how many of those three buttons
     * it has; [stars] above zero adds a rating bar preset to that many stars.
     */
    class Builder(private val activity: Activity) {
        private var stars = -1
        private var count = 0
        private var mode = 3
        private var cancelable = true
        private var title = ""
        private var message = ""
        private val prefs = activity.getSharedPreferences("rating", Context.MODE_PRIVATE)

        fun setStars(stars: Int) = apply { this.stars = stars }
        fun setCount(count: Int) = apply { this.count = count }
        fun setMode(mode: Int) = apply { this.mode = mode }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: String) = apply { this.message = message }

        fun show() {
            if (prefs.getBoolean(DONE, false)) return
            val launches = prefs.getInt(LAUNCHES, 0) + 1
            prefs.edit().putInt(LAUNCHES, launches).apply()
            if (launches < count) return
            val dialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(R.string.rate_now) { _, _ -> done(); openStore() }
            if (mode >= 2) dialog.setNeutralButton(R.string.rate_later) { _, _ -> prefs.edit().putInt(LAUNCHES, 0).apply() }
            if (mode >= 3) dialog.setNegativeButton(R.string.rate_never) { _, _ -> done() }
            if (stars > 0) dialog.setView(RatingBar(activity).apply { rating = stars.toFloat() })
            dialog.show()
        }

        private fun done() = prefs.edit().putBoolean(DONE, true).apply()

        private fun openStore() = activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
        )
    }

    private const val LAUNCHES = "launches"
    private const val DONE = "done"
}
