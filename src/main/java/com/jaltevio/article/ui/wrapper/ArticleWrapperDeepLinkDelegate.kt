/*
 * Resolves tapped deep links for the article wrapper, sending UI events through a publish lambda
 * and article display through a dispatch lambda. articleDeepLinkClicked shows loading, looks the
 * article up on the IO dispatcher and, back on the main dispatcher, either shows it or records it
 * as pending and asks the repository for a remote load. The remote result or request error then
 * arrives through onArticleLoadedFromRemote or onArticleRequestError, which act only when the
 * article id matches the pending one. The self flag picks between the Self events with tracked,
 * detailed errors and the plain events with network-style errors.
 */
package com.jaltevio.article.ui.wrapper

import android.webkit.URLUtil
import com.jaltevio.domain.model.ArticleUi
import flavor.FlavorConfig
import errors.ArticleError
import events.AnalyticsEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.NetworkChecker
import repository.ArticleRepository
import model.Article
import retrofit2.HttpException
import timber.log.Timber
import app.analytics.api.PageViewTracker

/**
 * Repository lookups and analytics run on ioContext, and results come back to mainContext before
 * anything is published.
 */
internal class ArticleWrapperDeepLinkDelegate(
    val mainContext: CoroutineDispatcher,
    private val ioContext: CoroutineDispatcher,
    private val networkChecker: NetworkChecker,
    private val articleRepository: ArticleRepository,
    private val articleAnalyticsRepository: PageViewTracker,
    private val flavorConfig: FlavorConfig,
) : ArticleWrapperDeepLinkContract {

    /**
     * Read at the moment each step runs, so changing it between a request and its result changes
     * how that result is shown.
     */
    private var self = false

    // Article awaited from the remote source after it was not found locally
    private var pendingDeepLink = ""
    private var pendingArticleId = ""

    // Links on the app's own domain (except galleries) are only logged, never opened externally
    private fun isInternalDeepLink(deepLinkUrl: String) =
        flavorConfig.deepLinkPrefix.isNotEmpty() && deepLinkUrl.contains(flavorConfig.deepLinkPrefix) && !deepLinkUrl.contains("gallery")

    /**
     * A null article means a local miss. The id and link are recorded so the later remote result
     * or request error can be recognised, then the repository is asked to load that article, which
     * reports its result or error on the app's event bus.
     */
    private fun onArticleLoadedFromDb(
        publish: (ArticleWrapperEvent) -> Unit,
        dispatch: (ArticleWrapperCommand) -> Unit,
        articleId: String,
        deepLinkUrl: String,
        article: ArticleUi?,
        self: Boolean
    ) {
        // In self mode the article is shown in place through a command. Otherwise the wrapper is
        // asked to open it as an internal link.
        if (article != null) {
            if (self) {
                Timber.d("onArticleLoadedFromDb: self")
                publish(ArticleWrapperEvent.ShowContentSelf)
                dispatch(ArticleWrapperCommand.ShowArticle(article))
            } else {
                Timber.d("onArticleLoadedFromDb: not self")
                publish(ArticleWrapperEvent.ShowContent)
                publish(ArticleWrapperEvent.OpenInternalLink(article))
            }
        } else {
            pendingArticleId = articleId
            pendingDeepLink = deepLinkUrl
            articleRepository.loadArticle(articleId)
        }
    }

    /**
     * Each error kind gets its own analytics call and its own user-facing error.
     */
    private fun handleDeepLinkError(
        publish: (ArticleWrapperEvent) -> Unit,
        error: DeepLinkError,
        articleId: String
    ) {
        Timber.d("DeepLinkingController returned with an error: $error")
        when (error) {
            DeepLinkError.NotFound -> handleNotFoundError(
                publish = publish,
                articleId = articleId
            )
            is DeepLinkError.UnresolvedUrl -> handleGenericError(
                publish = publish,
                url = error.url,
                articleId = articleId
            )
            is DeepLinkError.Http -> handleHttpError(
                publish = publish,
                error = error,
                articleId = articleId
            )
        }
    }

    private fun handleGenericError(publish: (ArticleWrapperEvent) -> Unit, url: String, articleId: String) {
        articleAnalyticsRepository.trackGenericError(articleId = articleId, url = url)
        publish(ArticleWrapperEvent.ShowError(ArticleError.Generic.Fallback))
    }

    private fun handleNotFoundError(publish: (ArticleWrapperEvent) -> Unit, articleId: String) {
        articleAnalyticsRepository.trackNotFound(articleId)
        publish(ArticleWrapperEvent.ShowError(ArticleError.Generic.NotFound))
    }

    private fun handleHttpError(publish: (ArticleWrapperEvent) -> Unit, error: DeepLinkError.Http, articleId: String) {
        val throwable = error.throwable
        // Only an HttpException yields a status code, and any other throwable is tracked with a
        // null code.
        val code = (throwable as? HttpException)?.code()
        articleAnalyticsRepository.trackHttpError(articleId = articleId, throwable = throwable, code = code)
        publish(ArticleWrapperEvent.ShowError(ArticleError.Generic.Http))
    }

    /**
     * On the non-self path nothing is tracked and every error is shown as a connectivity problem.
     * NotFound, which callers use for being offline, becomes NoConnection, and the other kinds
     * become Unavailable.
     */
    private fun showNetworkError(publish: (ArticleWrapperEvent) -> Unit, error: DeepLinkError) {
        when (error) {
            DeepLinkError.NotFound -> publish(ArticleWrapperEvent.ShowError(ArticleError.Network.NoConnection))
            is DeepLinkError.UnresolvedUrl,
            is DeepLinkError.Http -> publish(ArticleWrapperEvent.ShowError(ArticleError.Network.Unavailable))
        }
    }

    override fun onArticleLoadedFromRemote(publish: (ArticleWrapperEvent) -> Unit, dispatch: (ArticleWrapperCommand) -> Unit, articleResult: Article) {
        // Results whose id differs from the pending one are dropped, so loads this delegate did
        // not request never show here.
        if (pendingArticleId != articleResult.id) {
            return
        }
        // Both fields are cleared before publishing, so a repeated result for the same id is not
        // shown a second time.
        pendingArticleId = ""
        pendingDeepLink = ""

        if (self) {
            Timber.d("onArticleLoadedFromRemote: self")
            publish(ArticleWrapperEvent.ShowContentSelf)
            dispatch(ArticleWrapperCommand.ShowArticle(articleResult.articleUi))
        } else {
            Timber.d("onArticleLoadedFromRemote: not self")
            publish(ArticleWrapperEvent.ShowContent)
            publish(ArticleWrapperEvent.OpenInternalLink(articleResult.articleUi))
        }
    }

    override fun onArticleRequestError(
        publish: (ArticleWrapperEvent) -> Unit,
        event: AnalyticsEvent.ArticleErrorEvent,
        scope: CoroutineScope
    ) {
        Timber.d("onArticleRequestError $event")
        // This is the same pending-id guard as for remote results, so errors for other articles
        // are ignored.
        if (pendingArticleId != event.articleId) {
            return
        }
        // If the pending link is an http or https URL, the failed article is handed to
        // externalDeepLinkClicked to be opened as an external link instead of showing an error.
        if (URLUtil.isNetworkUrl(pendingDeepLink)) {
            externalDeepLinkClicked(publish, pendingDeepLink, event.articleId, scope)
        } else {
            // Being offline is reported as NotFound, which self mode shows as NotFound and
            // non-self mode as NoConnection. When online, the request's throwable is reported as
            // an HTTP error.
            val error = if (!networkChecker.isConnected()) {
                DeepLinkError.NotFound
            } else {
                DeepLinkError.Http(event.throwable)
            }
            if (self) {
                handleDeepLinkError(publish, error, event.articleId)
            } else {
                showNetworkError(publish, error)
            }
        }
        // The pending load is finished on every path, and the content event ends the loading state
        // that articleDeepLinkClicked showed.
        pendingArticleId = ""
        pendingDeepLink = ""
        if (self) {
            publish(ArticleWrapperEvent.ShowContentSelf)
        } else {
            publish(ArticleWrapperEvent.ShowContent)
        }
    }

    /**
     * The checks run in order: connectivity, then URL form, then domain. Only a connected, network
     * URL outside the app's domain is published as an external link, with tracking launched on the
     * IO dispatcher. A null articleId is tracked as an empty id.
     */
    override fun externalDeepLinkClicked(publish: (ArticleWrapperEvent) -> Unit, deepLinkUrl: String, articleId: String?, scope: CoroutineScope) {
        if (!networkChecker.isConnected()) {
            if (self) {
                handleDeepLinkError(publish, DeepLinkError.NotFound, articleId.orEmpty())
            } else {
                showNetworkError(publish, DeepLinkError.NotFound)
            }
            return
        }
        if (!URLUtil.isNetworkUrl(deepLinkUrl)) {
            if (self) {
                handleDeepLinkError(publish, DeepLinkError.UnresolvedUrl(deepLinkUrl), articleId.orEmpty())
            } else {
                showNetworkError(publish, DeepLinkError.UnresolvedUrl(deepLinkUrl))
            }
            return
        }
        if (isInternalDeepLink(deepLinkUrl)) {
            Timber.d(DeepLinkException())
        } else {
            publish(ArticleWrapperEvent.ShowContent)
            publish(ArticleWrapperEvent.OpenExternalLink(deepLinkUrl))
            scope.launch(ioContext) {
                articleAnalyticsRepository.trackExternalLink(deepLinkUrl)
            }
        }
    }

    override fun articleDeepLinkClicked(
        publish: (ArticleWrapperEvent) -> Unit,
        dispatch: (ArticleWrapperCommand) -> Unit,
        deepLinkUrl: String,
        articleId: String,
        scope: CoroutineScope
    ) {
        // The loading event goes out first, so the UI shows progress while the lookup runs.
        if (self) {
            publish(ArticleWrapperEvent.ShowLoadingSelf)
        } else {
            publish(ArticleWrapperEvent.ShowLoading)
        }
        scope.launch(ioContext) {
            try {
                // The article is looked up by id and link. A null result leads to the remote load
                // in onArticleLoadedFromDb.
                val article = articleRepository.getArticleByOwnerUrl(articleId, deepLinkUrl)
                // Control switches to the main dispatcher before publishing or touching the
                // pending fields. The self flag is read at this point, not when the link was
                // tapped.
                withContext(mainContext) {
                    onArticleLoadedFromDb(publish, dispatch, articleId, deepLinkUrl, article, isSelf())
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    fun isSelf() = self

    /**
     * Switches all later handling between the self and non-self event variants, including the
     * results of loads already in flight.
     */
    override fun setSelf(self: Boolean) {
        this.self = self
    }
}
