package scheduling

import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import rx.DisposableContainer
import schedulers.SchedulerProvider
import timber.log.Timber

/** Runs [block] on the io scheduler, held by [disposables]; an error leaving it is logged. */
fun launch(disposables: DisposableContainer, schedulerProvider: SchedulerProvider, block: () -> Unit): Disposable =
    Completable.fromAction(block)
        .subscribeOn(schedulerProvider.io())
        .subscribe({}, { Timber.w(it) })
        .also { disposables.add(it) }
