/*
 * Declares the wrapper's user-action handlers: retry, share, topic choice, article navigation and
 * clicks, fullscreen, login and clearing articles, plus setting authors. Like the deep-link
 * contract, the handlers return nothing and report through the publish lambda passed in.
 * onTopicSelected alone publishes commands rather than events.
 */
package com.jaltevio.article.ui.wrapper

import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Author
import kotlinx.coroutines.CoroutineScope

interface ArticleWrapperView {
    fun setAuthors(authors: List<Author>)
    fun onRetry(publish: (ArticleWrapperEvent) -> Unit)
    fun onShareClicked(publish: (ArticleWrapperEvent) -> Unit, article: ArticleUi, scope: CoroutineScope)
    fun onTopicSelected(publish: (ArticleWrapperCommand) -> Unit, topic: String)
    fun onArticleNavigate(publish: (ArticleWrapperEvent) -> Unit, path: String, topicKey: String, articleUi: ArticleUi)
    fun onArticleClicked(publish: (ArticleWrapperEvent) -> Unit, articleUi: ArticleUi, scope: CoroutineScope)
    fun onFullscreenToggle(publish: (ArticleWrapperEvent) -> Unit, article: ArticleUi, isSelf: Boolean, isFullScreenEnabled: Boolean, scope: CoroutineScope)
    fun onLoginRequested(publish: (ArticleWrapperEvent) -> Unit, scope: CoroutineScope)
    fun clearArticles()
}
