package com.jaltevio.article.ui.wrapper

import com.arkivanov.mvikotlin.core.store.Reducer
import com.arkivanov.mvikotlin.core.store.SimpleBootstrapper
import com.arkivanov.mvikotlin.core.store.Store
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineExecutor
import com.arkivanov.mvikotlin.main.store.DefaultStoreFactory
import com.jaltevio.domain.model.ArticleUi
import events.Analytics
import events.AnalyticsEvent
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import repository.ArticleRepository

/**
 * The article screen's store. Its executor hands the deep link delegate its publish and dispatch:
 * the delegate's events become the store's labels, its ShowArticle commands the pager's articles.
 * A link opened from a topic's page shows that topic's stored articles, on the opened one.
 */
internal object ArticleWrapperStore {

    /** The pager's [articles], on the one at [current]. */
    data class State(val articles: List<ArticleUi> = emptyList(), val current: Int = -1)

    /** A link to open; [articleId] is null for a link that names no article; [topicKey] is the topic whose page opened it. */
    data class OpenLink(val url: String, val articleId: String?, val topicKey: String? = null)

    fun create(delegate: ArticleWrapperDeepLinkDelegate, articleRepository: ArticleRepository): Store<OpenLink, State, ArticleWrapperEvent> =
        DefaultStoreFactory().create(
            name = "ArticleWrapperStore",
            initialState = State(),
            bootstrapper = SimpleBootstrapper(Unit),
            executorFactory = { Executor(delegate, articleRepository) },
            reducer = Reducer<State, ArticleWrapperCommand> { msg ->
                when (msg) {
                    is ArticleWrapperCommand.ShowArticle -> copy(articles = articles + msg.article, current = articles.size)
                    is ArticleWrapperCommand.ShowTopicArticles -> State(msg.articles, msg.current)
                }
            }
        )

    private class Executor(private val delegate: ArticleWrapperDeepLinkDelegate, private val articleRepository: ArticleRepository) :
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
            } else if (intent.topicKey != null) {
                openInTopic(intent.url, intent.articleId, intent.topicKey)
            } else {
                delegate.articleDeepLinkClicked(::publish, ::dispatch, intent.url, intent.articleId, scope)
            }
        }

        /** The topic's stored articles, in its order, on the opened one; one not among them is opened alone. */
        private fun openInTopic(url: String, articleId: String, topicKey: String) {
            scope.launch {
                val articles = articleRepository.observeSolriRaByKey(topicKey).subscribeOn(Schedulers.io()).await()
                val current = articles.indexOfFirst { it.id == articleId }
                if (current < 0) {
                    delegate.articleDeepLinkClicked(::publish, ::dispatch, url, articleId, scope)
                } else {
                    dispatch(ArticleWrapperCommand.ShowTopicArticles(articles, current))
                }
            }
        }
    }
}
