package app.article

import analytics.Analytics
import analytics.AnalyticsEvent
import android.annotation.SuppressLint
import configuration.ConfigurationStorage
import flavor.FlavorConfig
import io.reactivex.z_2
import model.Article
import qm.d1_2
import qm.i_2
import qm.o0_2
import scheduler.SchedulerProvider
import url.ArticleUrlBuilder

interface ArticleRequestManager {
    fun loadArticle(articleId: String)
    fun getArticle(articleId: String): z_2<Article>

    class Impl(
        private val articleRequest: RemoteArticleLoader,
        private val schedulerProvider: SchedulerProvider,
        private val configurationStorage: ConfigurationStorage,
        private val flavorConfig: FlavorConfig
    ) : ArticleRequestManager {

        // The site ID is passed as a string because the builder takes all parameters as strings.
        private fun buildArticleUrl(articleApiUrl: String, articleId: String) =
            ArticleUrlBuilder.buildUrl(
                articleApiUrl = articleApiUrl,
                platform = flavorConfig.platform,
                siteId = flavorConfig.siteId().toString(),
                articleId = articleId
            )

        // The value returned by the chain below is dropped, and this suppression keeps lint from
        // flagging that.
        @SuppressLint("CheckResult")
        override fun loadArticle(articleId: String) {
            getArticle(articleId).C(schedulerProvider.io())
                .A({ response -> onResponse(response) }, { throwable -> onErrorResponse(articleId, throwable) })
        }

        // The API base URL comes from configurationStorage, and platform and site ID from
        // flavorConfig.
        override fun getArticle(articleId: String): z_2<Article> {
            return z_2.p { configurationStorage.getArticleApiUrl() }
                .t { articleApiUrl -> buildArticleUrl(articleApiUrl, articleId) }
                .l { url -> articleRequest.loadArticle(url, articleId) }
        }

        // Failures are reported with the articleId, since no Article exists to identify the
        // request.
        private fun onErrorResponse(articleId: String, throwable: Throwable) {
            i_2.d(o0_2.a(d1_2.c())) {
                Analytics.send(AnalyticsEvent.ArticleErrorEvent(articleId, throwable))
            }
        }

        // Successful loads are reported with the whole Article rather than just its ID.
        private fun onResponse(article: Article) {
            i_2.d(o0_2.a(d1_2.c())) {
                Analytics.send(AnalyticsEvent.ArticleLoadedEvent(article))
            }
        }
    }
}
