package schedulers

import io.reactivex.Scheduler
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The Rx schedulers the app works on, in one place so that tests can run them in line.
 */
interface SchedulerProvider {
    fun io(): Scheduler
    fun ui(): Scheduler

    /** Where background event handling runs, one event after the other. */
    fun scheduler(): Scheduler

    /** Subscribes on io and delivers on ui. */
    fun <T> singleTransformer(): SingleTransformer<T, T> =
        SingleTransformer { upstream -> upstream.subscribeOn(io()).observeOn(ui()) }

    class Default : SchedulerProvider {
        override fun io(): Scheduler = Schedulers.io()
        override fun ui(): Scheduler = AndroidSchedulers.mainThread()
        override fun scheduler(): Scheduler = Schedulers.single()
    }
}
