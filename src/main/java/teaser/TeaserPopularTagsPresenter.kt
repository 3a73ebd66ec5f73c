/*
 * Supplies the popular tags teaser's colours and fills its nested list of articles, turning each
 * row's clicks into events. onBind and bindArticles store the list in a field that the inner
 * adapter reads live for its count and rows. Clicks leave through the four shared flows held by
 * Events. Each click event carries the row's adapter position, and a collector maps that position
 * back to an article.
 */
package teaser

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltevio.domain.model.ArticleUi
import ef.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The popular tags teaser's colours, and its list of the tag's articles with their clicks. */
class TeaserPopularTagsPresenter(private val context: Context) {
    /**
     * One instance per presenter, so every row this presenter's adapters create emits into these
     * same flows.
     */
    private val events = Events()
    /**
     * Read live by the adapter. onBind only swaps it, and the list shows the new articles at its
     * next rebind.
     */
    private var articles: List<ArticleUi> = emptyList()

    fun events() = events

    fun backgroundColor(): Int = ContextCompat.getColor(context, R.color.popularTagsBackground)

    fun textColor(): Int = ContextCompat.getColor(context, R.color.popularTagsText)

    fun onBind(articles: List<ArticleUi>) {
        this.articles = articles
    }

    fun bindArticles(recyclerView: RecyclerView, articles: List<ArticleUi>, viewType: Int, payloads: List<Any>) {
        // Reuses the adapter already on the view, so the layout manager and adapter are set only
        // on the first bind.
        val adapter = recyclerView.adapter as? ArticlesAdapter
            ?: ArticlesAdapter().also {
                recyclerView.layoutManager = LinearLayoutManager(context)
                recyclerView.adapter = it
            }
        this.articles = articles
        adapter.viewType = viewType
        // With payloads, rows 0 until the new size are marked changed and carry the payloads. With
        // none, the whole data set is redrawn.
        if (payloads.isEmpty()) adapter.notifyDataSetChanged() else adapter.notifyItemRangeChanged(0, articles.size, payloads)
    }

    /** The clicks on the articles: their teaser, bookmark, comments and tag. */
    class Events {
        /**
         * tryEmit never suspends. With no collector, the event is simply dropped. With a slow
         * collector, up to 16 events wait, and further ones are dropped because tryEmit returns
         * false.
         */
        internal val teasers = MutableSharedFlow<ArticleClickEvent>(extraBufferCapacity = 16)
        internal val bookmarks = MutableSharedFlow<ArticleClickEvent>(extraBufferCapacity = 16)
        internal val comments = MutableSharedFlow<ArticleClickEvent>(extraBufferCapacity = 16)
        internal val tagClicks = MutableSharedFlow<ArticleClickEvent>(extraBufferCapacity = 16)

        fun teasers(): Flow<ArticleClickEvent> = teasers
        fun bookmarks(): Flow<ArticleClickEvent> = bookmarks
        fun comments(): Flow<ArticleClickEvent> = comments
        fun tagClicks(): Flow<ArticleClickEvent> = tagClicks
    }

    private inner class ArticlesAdapter : RecyclerView.Adapter<ArticleHolder>() {
        /**
         * Every row has this one view type, set by bindArticles.
         */
        var viewType = 0

        override fun getItemCount() = articles.size

        override fun getItemViewType(position: Int) = viewType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ArticleHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_popular_tag_article, parent, false))

        override fun onBindViewHolder(holder: ArticleHolder, position: Int) = holder.bind(articles[position])
    }

    private inner class ArticleHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.tvPopularTagArticleTitle)
        private val tag: TextView = view.findViewById(R.id.tvPopularTagArticleTag)
        private val comments: TextView = view.findViewById(R.id.tvPopularTagArticleComments)
        private val bookmark: TextView = view.findViewById(R.id.tvPopularTagArticleBookmark)

        init {
            // The position is read when the click happens. It can be NO_POSITION (-1) while the
            // row is being removed or rebound.
            title.setOnClickListener { events.teasers.tryEmit(ArticleClickEvent(it, bindingAdapterPosition)) }
            bookmark.setOnClickListener { events.bookmarks.tryEmit(ArticleClickEvent(it, bindingAdapterPosition)) }
            comments.setOnClickListener { events.comments.tryEmit(ArticleClickEvent(it, bindingAdapterPosition)) }
            tag.setOnClickListener { events.tagClicks.tryEmit(ArticleClickEvent(it, bindingAdapterPosition)) }
        }

        fun bind(article: ArticleUi) {
            title.text = article.title
            title.setTextColor(textColor())
            tag.text = article.tags.firstOrNull()?.name
            tag.isVisible = article.tags.isNotEmpty()
            // The plural form is chosen by commentCount, which is also the format argument; for
            // example, 1 picks the singular form.
            comments.text = context.resources.getQuantityString(R.plurals.teaser_comments, article.commentCount, article.commentCount)
            comments.isVisible = article.hasComments
            bookmark.setText(if (article.isBookmarked) R.string.teaser_bookmarked else R.string.teaser_bookmark)
        }
    }
}
