/*
 * Declares the article wrapper's deep-link handling: entry points for article and external link
 * taps, callbacks for a remote load's result or error, and a self flag. Each call returns nothing
 * and reports through the publish and dispatch lambdas it is given.
 */
package com.jaltevio.article.ui.wrapper

import events.AnalyticsEvent
import kotlinx.coroutines.CoroutineScope
import model.Article

interface ArticleWrapperDeepLinkContract {
    fun setSelf(self: Boolean)
    fun onArticleLoadedFromRemote(publish: (ArticleWrapperEvent) -> Unit, dispatch: (ArticleWrapperCommand) -> Unit, articleResult: Article)
    fun onArticleRequestError(publish: (ArticleWrapperEvent) -> Unit, event: AnalyticsEvent.ArticleErrorEvent, scope: CoroutineScope)
    fun externalDeepLinkClicked(publish: (ArticleWrapperEvent) -> Unit, deepLinkUrl: String, articleId: String?, scope: CoroutineScope)
    fun articleDeepLinkClicked(publish: (ArticleWrapperEvent) -> Unit, dispatch: (ArticleWrapperCommand) -> Unit, deepLinkUrl: String, articleId: String, scope: CoroutineScope)
}
