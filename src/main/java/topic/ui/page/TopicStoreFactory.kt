/*
 * Builds the MVIKotlin store behind one topic page, whose state starts as ViewState(topicKey) and
 * changes only through TopicReducer. Its executor, made by executorFactory, handles view intents
 * and the bootstrapper's single RefreshAction, and sends Msg values that the reducer folds into a
 * new ViewState. Because autoInit is false, the bootstrapper's refresh is dispatched only when the
 * caller calls init on the returned store.
 */
package topic.ui.page

import com.arkivanov.mvikotlin.core.store.Reducer
import com.arkivanov.mvikotlin.core.store.SimpleBootstrapper
import com.arkivanov.mvikotlin.core.store.Store
import com.arkivanov.mvikotlin.core.store.StoreFactory
import com.jaltevio.domain.model.Topic
import page.TopicStore
import page.TopicStore.Label
import page.TopicStore.ViewIntent
import page.TopicStore.ViewState
import teaser.TeaserItem

/**
 * Messages from the executor to TopicReducer; each subclass is handled by exactly one branch of
 * reduce.
 */
internal sealed class Msg {
    data class TopicLoaded(
        val topic: Topic,
        val teasers: List<TeaserItem>,
        val adverts: List<TeaserItem>,
        val popularTagTeaser: TeaserItem.PopularTagTeaser
    ) : Msg()

    /** The [index]th article teaser (counting articles only) has [commentCount] comments. */
    data class CommentCountUpdated(val index: Int, val commentCount: Int) : Msg()

    /**
     * Sets only newArticles; a later TopicLoaded clears it again.
     */
    object ItemsChanged : Msg()
}

/**
 * Work sent to the executor; the bootstrapper sends RefreshAction with fromPullToRefresh false.
 */
internal sealed class ExecutorAction {
    data class RefreshAction(val topicKey: String, val fromPullToRefresh: Boolean) : ExecutorAction()
}

/** Makes a topic page's store; it refreshes the topic once it is initialised. */
internal class TopicStoreFactory(
    private val storeFactory: StoreFactory,
    private val executorFactory: () -> TopicExecutor
) {
    /**
     * Each call makes a new store, and the anonymous object hands every Store member to it so that
     * the result is a TopicStore.
     */
    fun create(topicKey: String): TopicStore =
        object : TopicStore, Store<ViewIntent, ViewState, Label> by storeFactory.create(
            name = "TopicStore",
            autoInit = false,
            initialState = ViewState(topicKey),
            bootstrapper = SimpleBootstrapper(ExecutorAction.RefreshAction(topicKey, false)),
            executorFactory = executorFactory,
            reducer = TopicReducer
        ) {}

    private object TopicReducer : Reducer<ViewState, Msg> {
        /**
         * Adverts example: with msg.adverts empty and no item equal to TeaserItem.Advert in
         * msg.teasers, adverts becomes null. With msg.adverts empty but that item present, an
         * empty list is stored. Non-empty adverts are always kept.
         */
        override fun ViewState.reduce(msg: Msg): ViewState =
            when (msg) {
                is Msg.TopicLoaded -> copy(
                    topic = msg.topic,
                    teasers = msg.teasers,
                    // Adverts loaded for no slots are no cache: the next refresh, with slots, loads them
                    adverts = msg.adverts.takeIf { it.isNotEmpty() || TeaserItem.Advert in msg.teasers },
                    popularTagTeaser = msg.popularTagTeaser,
                    newArticles = false
                )
                is Msg.CommentCountUpdated -> copy(teasers = teasers.withCommentCount(msg.index, msg.commentCount))
                // Keeps the teasers and only raises the newArticles flag.
                Msg.ItemsChanged -> copy(newArticles = true)
            }

        /**
         * Returns the same list instance when no article has this index. Otherwise it returns a
         * new list in which only the item identical (===) to the target is replaced, so an equal
         * article elsewhere stays as it is.
         */
        private fun List<TeaserItem>.withCommentCount(index: Int, count: Int): List<TeaserItem> {
            // Index example: for [Article a, Advert, Article b] and index 1, the target is b;
            // index 2 finds no target.
            val target = filterIsInstance<TeaserItem.Article>().getOrNull(index) ?: return this
            return map { item ->
                if (item === target) target.copy(article = target.article.copy().also { it.commentCount = count }) else item
            }
        }
    }
}
