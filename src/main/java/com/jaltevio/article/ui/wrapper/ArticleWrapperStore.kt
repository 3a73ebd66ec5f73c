package com.jaltevio.article.ui.wrapper

import com.arkivanov.mvikotlin.core.store.Reducer
import com.arkivanov.mvikotlin.core.store.SimpleBootstrapper
import com.arkivanov.mvikotlin.core.store.Store
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineExecutor
import com.arkivanov.mvikotlin.main.store.DefaultStoreFactory
import com.jaltevio.domain.model.ArticleUi
import events.Analytics
import events.AnalyticsEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * The article screen's store. Its executor hands the deep link delegate its publish and dispatch:
 * the delegate's events become the store's labels, its ShowArticle commands the pager's articles.
 */
internal object ArticleWrapperStore {

    data class State(val articles: List<ArticleUi> = emptyList())

    /** A link to open; [articleId] is null for a link that names no article. */
    data class OpenLink(val url: String, val articleId: String?)

    fun create(delegate: ArticleWrapperDeepLinkDelegate): Store<OpenLink, State, ArticleWrapperEvent> =
        DefaultStoreFactory().create(
            name = "ArticleWrapperStore",
            initialState = State(),
            bootstrapper = SimpleBootstrapper(Unit),
            executorFactory = { Executor(delegate) },
            reducer = Reducer<State, ArticleWrapperCommand> { msg ->
                when (msg) {
                    is ArticleWrapperCommand.ShowArticle -> copy(articles = articles + msg.article)
                }
            }
        )

    private class Executor(private val delegate: ArticleWrapperDeepLinkDelegate) :
        CoroutineExecutor<OpenLink, Unit, State, ArticleWrapperCommand, ArticleWrapperEvent>(delegate.mainContext) {

        /**
         * The screen shows the articles of its links itself. It listens to the app's event bus
         * from the start, before any request it makes can report.
         */
        override fun executeAction(action: Unit) {
            delegate.setSelf(true)
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                Analytics.events().collect { event ->
                    when (event) {
                        is AnalyticsEvent.ArticleLoadedEvent -> delegate.onArticleLoadedFromRemote(::publish, ::dispatch, event.article)
                        is AnalyticsEvent.ArticleErrorEvent -> delegate.onArticleRequestError(::publish, event, scope)
                        else -> Unit
                    }
                }
            }
        }

        override fun executeIntent(intent: OpenLink) {
            if (intent.articleId == null) {
                delegate.externalDeepLinkClicked(::publish, intent.url, null, scope)
            } else {
                delegate.articleDeepLinkClicked(::publish, ::dispatch, intent.url, intent.articleId, scope)
            }
        }
    }
}
