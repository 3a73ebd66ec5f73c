/*
 * Shows one topic's teasers and drives them through a TopicStore. View events become ViewIntents,
 * store states are rendered into the adapter, and labels open screens or ask for a refresh. The
 * store lives from onViewCreated to onDestroyView, and accepts outside that window are dropped.
 * Topic updates broadcast through Analytics refresh the page when they concern its own topic or
 * its popular tag's topic. Other updates are remembered until a later state shows that topic as
 * the popular tag's.
 */
package topic.ui.page

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageratio.ImageRatioResolver
import app.teaseradapter.TeaserAdapterHelperDelegate
import app.teasers.TeaserViewTypeAdapter
import callbacks.UpdateCallbacks
import com.arkivanov.mvikotlin.extensions.coroutines.labels
import com.arkivanov.mvikotlin.extensions.coroutines.states
import com.jaltevio.article.ui.wrapper.ArticleWrapperActivity
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.main.App
import com.jaltevio.main.ui.main.BaseActivity
import com.jaltevio.topic.ui.single.SingleTopicActivity
import events.Analytics
import events.AnalyticsEvent.TopicEvent.TopicUpdated
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import page.TopicStore
import page.TopicStore.Label
import page.TopicStore.ViewIntent
import page.TopicStore.ViewState
import teaser.ArticleWrapper
import teaser.adapter.holder.TeaserPopularTagsViewHolder
import topics.TopicPage

/**
 * One topic's page of teasers (argument "topic_key"), run by a [TopicStore]. It tells the host
 * ([UpdateCallbacks]) when a refresh brought new articles and when its topic is updated.
 */
class TopicPageFragment : Fragment(), TopicPage, TeaserAdapterHelperDelegate {

    /**
     * Throws while the fragment is detached from its activity.
     */
    private val app get() = requireActivity().application as App
    private var store: TopicStore? = null
    private lateinit var teasers: RecyclerView
    /**
     * The last state's flag, so the host hears only of a change from false to true.
     */
    private var newArticles = false
    /**
     * Deepest scroll percent reached so far; only deeper scrolls are sent to the store.
     */
    private var deepestScroll = 0

    /** Topics updated before the page knew them as its popular tag's. */
    private val updatedTopics = HashSet<String>()

    /**
     * Gives an empty key when the argument is missing.
     */
    override fun topicKey(): String = requireArguments().getString(TOPIC_KEY).orEmpty()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result, whatever its request code, goes to the store; with no store it is dropped.
        store?.accept(ViewIntent.ActivityResult(data))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }.also { teasers = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = TeaserViewTypeAdapter(
            this, ImageRatioResolver(), ColorDrawable(Color.LTGRAY),
            app.remoteConfig.isEnabled("enable_tap_tag_teasers"), app.ssoRepository
        )
        teasers.adapter = adapter
        // The pages of the main screen share its pool of teaser views
        (activity as? BaseActivity)?.getRecycledViewPool()?.let(teasers::setRecycledViewPool)
        teasers.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = onScrolled()
        })
        // A fresh store for each view, cleared again in onDestroyView.
        val store = app.topicStoreFactory().create(topicKey()).also { store = it }
        // Collected from the start, so nothing the first refresh sends is missed
        collect(store.states) { state -> render(state, adapter) }
        collect(store.labels, ::handleLabel)
        // Updates of any topic reach this page; onTopicUpdated sorts them.
        collect(Analytics.events().filterIsInstance<TopicUpdated>(), ::onTopicUpdated)
        store.init()
    }

    override fun onResume() {
        super.onResume()
        store?.accept(ViewIntent.Resume)
    }

    override fun onPause() {
        store?.accept(ViewIntent.Pause)
        super.onPause()
    }

    override fun onDestroyView() {
        store?.accept(ViewIntent.Destroy)
        // Destroy is sent before disposing so the store can still handle it. The null field then
        // turns later accepts into no-ops.
        store?.dispose()
        store = null
        super.onDestroyView()
    }

    private fun <T> collect(flow: Flow<T>, action: (T) -> Unit) {
        // Bound to the view's lifecycle, so collection stops with the view. Immediate dispatch
        // runs each action at once when already on the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main.immediate) { flow.collect { action(it) } }
    }

    private fun accept(intent: ViewIntent) {
        store?.accept(intent)
    }

    private fun render(state: ViewState, adapter: TeaserViewTypeAdapter) {
        adapter.submit(state.teasers)
        // For example, states with flags false, true, true notify the host once, at the second
        // state.
        if (state.newArticles && !newArticles) (activity as? UpdateCallbacks)?.onNewArticlesAvailable(topicKey())
        newArticles = state.newArticles
        // A topic updated before it became the popular tag's triggers one refresh here, since
        // remove returns true only the first time.
        state.popularTagTeaser?.topicKey?.let { if (updatedTopics.remove(it)) accept(ViewIntent.Refresh) }
    }

    private fun handleLabel(label: Label) {
        when (label) {
            // An article of another topic (the popular tag's) is read in its own topic, alone
            is Label.OpenTopicArticleAction -> openArticle(label.wrapper.article, label.topic.key.takeIf { it == label.wrapper.article.topicKey })
            is Label.OpenArticleAction -> openArticle(label.article)
            is Label.PuzzleAction -> label.link?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            is Label.OpenTopicTagAction -> startActivity(
                Intent(requireContext(), SingleTopicActivity::class.java)
                    .putExtra("topic_key", app.topicRepository.getTopicKey(label.tag))
                    .putExtra("activity_title", label.tag.name)
            )
            is Label.SsoLogin -> app.authNavigation.startLogin(label.origin)
            // What the opened screen did may change the teasers
            is Label.ForwardAction, Label.RefreshAction -> accept(ViewIntent.Refresh)
            // The bookmark and news digest asked for wait on the sign-in that follows
            else -> Unit
        }
    }

    /** The article screen shows it; opened from [topicKey]'s page, among that topic's articles. */
    private fun openArticle(article: ArticleUi, topicKey: String? = null) {
        // Articles without a url are not opened.
        val url = article.url ?: return
        startActivity(ArticleWrapperActivity.intent(requireContext(), url, article.id, topicKey))
    }

    private fun onTopicUpdated(event: TopicUpdated) {
        val store = store ?: return
        // The page's own topic: the host is told first, and a reload also scrolls back to the top
        // before refreshing.
        if (event.topicKey == topicKey()) {
            (activity as? UpdateCallbacks)?.onTopicUpdated(topicKey())
            if (event.reload) teasers.scrollToPosition(0)
            store.accept(ViewIntent.Refresh)
        } else if (event.topicKey == store.state.popularTagTeaser?.topicKey) {
            store.accept(ViewIntent.Refresh)
        } else {
            // Neither this topic nor the current popular tag's: kept so that render refreshes if
            // it becomes the popular tag's topic later.
            updatedTopics += event.topicKey
        }
    }

    private fun onScrolled() {
        val count = teasers.adapter?.itemCount ?: 0
        val last = (teasers.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // No items, or no visible item (-1), gives no depth.
        if (count == 0 || last < 0) return
        // Rounded down by integer division: with 40 items and the last visible at 9, (9 + 1) * 100
        // / 40 = 25.
        val percent = (last + 1) * 100 / count
        if (percent > deepestScroll) {
            deepestScroll = percent
            accept(ViewIntent.ScrollDepthIntent(percent))
        }
    }

    /**
     * Tablets get the wide layout.
     */
    override fun isWideLayout(): Boolean = app.deviceConfig.isTablet()

    override fun onTeaserClick(article: ArticleUi) = accept(ViewIntent.TeaserClick(ArticleWrapper(article, ArticleWrapper.TEASER)))

    override fun onBookmarkClick(article: ArticleUi, position: Int) {
        val wrapper = ArticleWrapper(article, ArticleWrapper.TEASER)
        // Only puzzle bookmarks also carry the row position.
        accept(if (article.isPuzzle) ViewIntent.PuzzleBookmarkClick(wrapper, position) else ViewIntent.BookmarkClick(wrapper))
    }

    override fun onTagClick(article: ArticleUi) = accept(ViewIntent.TagClick(topicKey(), ArticleWrapper(article, ArticleWrapper.TEASER)))

    override fun onCommentsClick(article: ArticleUi) = accept(ViewIntent.CommentsClick(ArticleWrapper(article, ArticleWrapper.COMMENTS)))

    override fun onPopularTagsHolder(holder: TeaserPopularTagsViewHolder) {
        val popular = ArticleWrapper.POPULAR_TAG
        // Each holder passed in gets its own collectors for the view's lifetime. Its clicks are
        // marked POPULAR_TAG, except comments, which are marked COMMENTS.
        collect(holder.getTeaserClicks()) { accept(ViewIntent.PopularTagArticleClick(ArticleWrapper(it.article, popular))) }
        collect(holder.getBookmarkClicks()) { accept(ViewIntent.BookmarkClick(ArticleWrapper(it.article, popular))) }
        collect(holder.getTagClicks()) { accept(ViewIntent.TagClick(it.topicKey, ArticleWrapper(it.article, popular))) }
        collect(holder.getCommentsClicks()) { accept(ViewIntent.CommentsClick(ArticleWrapper(it.article, ArticleWrapper.COMMENTS))) }
        collect(holder.getMoreArticlesClick()) { accept(ViewIntent.MoreArticlesClick(it.tag, it.topicKey)) }
    }

    companion object {
        private const val TOPIC_KEY = "topic_key"

        /**
         * The topic key reaches the page only through its arguments, which topicKey reads back.
         */
        fun newInstance(topicKey: String) = TopicPageFragment().apply { arguments = bundleOf(TOPIC_KEY to topicKey) }
    }
}
