/*
 * Fetches an article as an RxJava Single. It reads the article API base URL from configuration
 * storage, builds a per-article URL from it and the flavor's platform and site ID, and hands the
 * download to the remote loader. getArticle only returns the pipeline. loadArticle subscribes to
 * it on the IO scheduler and records success or failure as an analytics event, each tracked in a
 * new coroutine on Dispatchers.IO.
 */
package app.article

import events.Analytics
import events.AnalyticsEvent
import android.annotation.SuppressLint
import configuration.ConfigurationStorage
import flavor.FlavorConfig
import io.reactivex.Single
import model.Article
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import schedulers.SchedulerProvider
import urls.ArticleUrlHelpers.ArticleUrlBuilder

interface ArticleRequestManager {
    fun loadArticle(articleId: String)
    fun getArticle(articleId: String): Single<Article>

    class Impl(
        private val remoteArticleLoader: RemoteArticleLoader,
        private val schedulerProvider: SchedulerProvider,
        private val configurationStorage: ConfigurationStorage,
        private val flavorConfig: FlavorConfig
    ) : ArticleRequestManager {

        private fun buildArticleUrl(articleApiUrl: String, articleId: String) =
            ArticleUrlBuilder.buildUrl(
                articleApiUrl = articleApiUrl,
                platform = flavorConfig.getPlatform(),
                siteId = flavorConfig.siteId().toString(),
                articleId = articleId
            )

        @SuppressLint("CheckResult")
        override fun loadArticle(articleId: String) {
            // The Disposable is dropped, which is why CheckResult is suppressed, so callers cannot
            // cancel the request.
            getArticle(articleId).subscribeOn(schedulerProvider.io())
                .subscribe({ response -> onResponse(response) }, { throwable -> onErrorResponse(articleId, throwable) })
        }

        override fun getArticle(articleId: String): Single<Article> {
            // fromCallable delays reading the configured URL until subscription, so an exception
            // from storage becomes an error signal rather than a throw.
            return Single.fromCallable { configurationStorage.getArticleApiUrl() }
                .map { articleApiUrl -> buildArticleUrl(articleApiUrl, articleId) }
                .flatMap { url -> remoteArticleLoader.loadArticle(url, articleId) }
        }

        // The requested ID is reported because no Article exists on failure.
        private fun onErrorResponse(articleId: String, throwable: Throwable) {
            CoroutineScope(Dispatchers.IO).launch {
                Analytics.track(AnalyticsEvent.ArticleErrorEvent(articleId, throwable))
            }
        }

        private fun onResponse(article: Article) {
            CoroutineScope(Dispatchers.IO).launch {
                Analytics.track(AnalyticsEvent.ArticleLoadedEvent(article))
            }
        }
    }
}
