package jobs

import app.article.RemoteContentProcessor
import com.jaltevio.news.data.jobs.ArticleContentWorker
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import java.util.concurrent.ConcurrentHashMap
import schedulers.SchedulerProvider
import timber.log.Timber

/** Runs the queued content jobs one after the other, on the background event scheduler. */
class ContentJobManager(
    private val remoteContentProcessor: RemoteContentProcessor,
    private val schedulerProvider: SchedulerProvider
) {
    private val jobs = ConcurrentHashMap<String, Disposable>()

    /** Queues [job]; a job still queued under its tag is cancelled. */
    fun enqueue(job: ArticleContentWorker) {
        val run = Completable.defer { job.doWork(remoteContentProcessor) }
            .subscribeOn(schedulerProvider.scheduler())
            .subscribe({}, { Timber.e(it, "Content job failed: %s", job.tag) })
        jobs.put(job.tag, run)?.dispose()
    }

    fun cancelJob(tag: String) {
        jobs.remove(tag)?.dispose()
    }
}
