package progress

/** Shows and hides a screen's progress bar while work it waits for runs. */
interface ProgressListener {
    fun showProgress()
    fun hideProgress()
}
