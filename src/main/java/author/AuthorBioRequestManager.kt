/*
 * Requests an author's bio in the background and reports the outcome. The author url is built from
 * the stored article API url and the flavor's platform and version, then fetched through
 * AuthorBioRepository on the io scheduler. Success and failure each send an analytics event, and
 * failures are also logged.
 */
package author

import android.annotation.SuppressLint
import configuration.ConfigurationStorage
import events.Analytics
import events.AnalyticsEvent
import flavor.FlavorConfig
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import retrofit2.HttpException
import schedulers.SchedulerProvider
import urls.ArticleUrlHelpers
import java.io.IOException

class AuthorBioRequestManager(
    private val authorBioRepository: AuthorBioRepository,
    private val schedulerProvider: SchedulerProvider,
    private val configurationStorage: ConfigurationStorage,
    private val flavorConfig: FlavorConfig
) {
    private fun buildAuthorUrl(
        articleApiUrl: String,
        authorId: String
    ): String = ArticleUrlHelpers.ArticleUrlBuilder.buildUrl(
        articleApiUrl,
        flavorConfig.getPlatform(),
        flavorConfig.getVersion().toString(),
        authorId
    )

    private fun onError(authorId: String?, e: Throwable?) {
        // Tracking runs in a new coroutine on the IO dispatcher, so the logging below does not
        // wait for it.
        CoroutineScope(Dispatchers.IO).launch {
            Analytics.track(AnalyticsEvent.AuthorBioResult(authorId, e))
        }
        // Network and HTTP failures are logged as warnings, the latter with its status code;
        // anything else is logged as an error.
        if (e is IOException) {
            Logger.warn(e, "Failed to get author bio: $authorId")
        } else if (e is HttpException) {
            Logger.warn(e, "Failed to get author bio: $authorId, errorCode=${e.code()}")
        } else {
            Logger.error(e, "Failed to get author bio: $authorId")
        }
    }

    /**
     * The Disposable is discarded, so the request cannot be cancelled and runs until it succeeds
     * or fails.
     */
    @SuppressLint("CheckResult")
    fun requestAuthorBio(authorId: String) {
        // Reading the url inside fromCallable defers it to subscription on the io scheduler and
        // routes any exception to onError.
        Single.fromCallable { configurationStorage.getArticleApiUrl() }
            .map { articleApiUrl -> buildAuthorUrl(articleApiUrl, authorId) }
            .flatMap(authorBioRepository::fetchAuthorBio)
            .subscribeOn(schedulerProvider.io())
            .subscribe({ onResponse(it) }, { throwable -> onError(authorId, throwable) })
    }

    /**
     * response is the author id emitted by fetchAuthorBio.
     */
    private fun onResponse(response: String) {
        CoroutineScope(Dispatchers.IO).launch {
            Analytics.track(AnalyticsEvent.AuthorBioResult(response))
        }
    }
}
