/*
 * Shows one tag's block of articles as a row: bind copies the loaded state into fields, hands the
 * articles to the presenter to render in a nested list, and colors the background, tag name and
 * "more" button from the presenter. Click streams from the presenter and the more button are
 * debounced for one second. Each is wrapped in a small Flow class that, per event, looks up the
 * article by index in the current list and adds the holder's adapter position. The wrappers read
 * the lateinit fields when an event arrives, so bind must run before any click is emitted, or the
 * access throws. Subclasses supply the view type passed to the presenter and may restyle the tag
 * name.
 */
package teaser.adapter.holder

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.domain.model.Tag
import com.jaltevio.discover.app.ui.clicks
import ef.R
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import teaser.ArticleClickEvent
import teaser.PopularTagsEvent.BookmarkClick
import teaser.PopularTagsEvent.CommentsClick
import teaser.PopularTagsEvent.MoreArticlesClick
import teaser.PopularTagsEvent.TagClick
import teaser.PopularTagsEvent.TeaserClick
import teaser.PopularTagsState
import teaser.TeaserItem
import teaser.TeaserPopularTagsPresenter

abstract class TeaserPopularTagsViewHolder(
    view: View,
    val presenter: TeaserPopularTagsPresenter,
) : TeaserViewHolder(view) {

    private val moreButton: MaterialButton = itemView.findViewById(R.id.btnMore)
    private val tagNameView: AppCompatTextView = itemView.findViewById(R.id.tvPopularTagsName)
    private val tagsRecyclerView: RecyclerView = itemView.findViewById(R.id.rvPopularTags)
    private val containerLayout: ConstraintLayout = itemView.findViewById(R.id.clPopularTags)
    private val cardView: MaterialCardView = itemView.findViewById(R.id.mcvPopularTags)

    /**
     * Set only by applyState during bind and read later by the click wrappers, so events always
     * carry the values of the most recently bound item.
     */
    lateinit var tagTopicKey: String
    lateinit var tag: Tag
    lateinit var articles: List<ArticleUi>

    override fun bind(
        item: TeaserItem,
        position: Int,
        payloads: List<Any>
    ) {
        // The cast throws ClassCastException for any other TeaserItem; the fields must be filled
        // first because onBind, bindTag and bindArticles all read them.
        applyState(item as PopularTagsState.Loaded)
        presenter.onBind(articles)
        bindTag()
        // To avoid change animations on RecyclerView items
        (tagsRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        presenter.bindArticles(tagsRecyclerView, articles, getViewType(), payloads)
    }

    fun getBookmarkClicks(): Flow<BookmarkClick> {
        // debounce(1000L) emits only the last event of a burst, once 1000 ms pass with no newer
        // one: two taps 300 ms apart produce a single event 1000 ms after the second tap.
        return BookmarkClicksFlow(presenter.events().bookmarks().debounce(1000L))
    }

    fun getCommentsClicks(): Flow<CommentsClick> {
        return CommentsClicksFlow(presenter.events().comments().debounce(1000L))
    }

    fun getMoreArticlesClick(): Flow<MoreArticlesClick> {
        return MoreArticlesClickFlow(
            moreButton.clicks().debounce(1000L)
        )
    }

    fun getTagClicks(): Flow<TagClick> {
        return TagClicksFlow(presenter.events().tagClicks().debounce(1000L))
    }

    fun getTeaserClicks(): Flow<TeaserClick> {
        return TeaserClicksFlow(presenter.events().teasers().debounce(1000L))
    }

    abstract fun getViewType(): Int

    private fun applyBackground() {
        containerLayout.setBackgroundColor(presenter.backgroundColor())
    }

    private fun bindMoreButton(tagName: String) {
        // The tag name is formatted into the more_articles_text string resource.
        moreButton.text = itemView.context.resources.getString(R.string.more_articles_text, tagName)
        moreButton.setTextColor(presenter.textColor())
        // A single-color ColorStateList tints the icon with the text color in every button state.
        moreButton.iconTint = ColorStateList.valueOf(presenter.textColor())
    }

    private fun applyState(state: PopularTagsState.Loaded) {
        tagTopicKey = state.topicKey()
        tag = state.tag()
        articles = state.articles()
    }

    private fun bindTag() {
        applyBackground()
        showTagName(tag.name)
        bindMoreButton(tag.name)
    }

    /**
     * Open so subclasses can change how the tag label is shown.
     */
    open fun showTagName(tagName: String) {
        tagNameView.text = tagName
        tagNameView.setTextColor(presenter.textColor())
    }

    private inner class BookmarkClicksFlow(
        private val sourceFlow: Flow<ArticleClickEvent>,
    ) : Flow<BookmarkClick> {
        override suspend fun collect(collector: FlowCollector<BookmarkClick>) {
            // The event's index is applied to articles as they are when the event is emitted, so
            // an index outside the current list throws IndexOutOfBoundsException.
            sourceFlow.collect {
                collector.emit(
                    BookmarkClick(it.source(), adapterPosition, articles[it.index()], it.index())
                )
            }
        }
    }

    private inner class CommentsClicksFlow(
        private val sourceFlow: Flow<ArticleClickEvent>,
    ) : Flow<CommentsClick> {
        override suspend fun collect(collector: FlowCollector<CommentsClick>) {
            sourceFlow.collect {
                collector.emit(
                    CommentsClick(it.source(), adapterPosition, articles[it.index()])
                )
            }
        }
    }

    private inner class MoreArticlesClickFlow(
        private val sourceFlow: Flow<Unit>,
    ) : Flow<MoreArticlesClick> {
        override suspend fun collect(collector: FlowCollector<MoreArticlesClick>) {
            sourceFlow.collect {
                // Unlike the article wrappers, this needs no index: it sends the row view with the
                // tag and topic key.
                collector.emit(MoreArticlesClick(itemView, adapterPosition, tagTopicKey, tag))
            }
        }
    }

    private inner class TagClicksFlow(
        private val tagClicksFlow: Flow<ArticleClickEvent>,
    ) : Flow<TagClick> {
        override suspend fun collect(collector: FlowCollector<TagClick>) {
            // Works like the other wrappers but also sends tagTopicKey with the clicked article.
            tagClicksFlow.collect {
                collector.emit(
                    TagClick(it.source(), adapterPosition, tagTopicKey, articles[it.index()])
                )
            }
        }
    }

    private inner class TeaserClicksFlow(
        private val sourceFlow: Flow<ArticleClickEvent>,
    ) : Flow<TeaserClick> {
        override suspend fun collect(collector: FlowCollector<TeaserClick>) {
            sourceFlow.collect {
                collector.emit(
                    TeaserClick(it.source(), adapterPosition, articles[it.index()])
                )
            }
        }
    }
}
