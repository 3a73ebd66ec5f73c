/*
 * Row holders for a teaser list. Each binds one TeaserItem handed in by the adapter and forwards
 * clicks to its delegate. bind casts the item to the type the holder expects, so the adapter must
 * pair each holder with matching items.
 */
package teaser.adapter.holder

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.teaseradapter.TeaserAdapterHelperDelegate
import ef.R
import teaser.TeaserItem
import teaser.TeaserPopularTagsPresenter

/** A teaser list's row. */
abstract class TeaserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Called on every bind with the row's adapter position and the change payloads, which may be
     * empty.
     */
    abstract fun bind(item: TeaserItem, position: Int, payloads: List<Any>)
}

/** The popular tags teaser, its articles in a plain list. */
class PopularTagsViewHolder(view: View, presenter: TeaserPopularTagsPresenter) :
    TeaserPopularTagsViewHolder(view, presenter) {
    override fun getViewType(): Int = 0
}

/** An article: title, [showsTag] its first tag, its comment count and its bookmark. */
class ArticleTeaserViewHolder(
    view: View,
    private val showsTag: Boolean,
    private val delegate: TeaserAdapterHelperDelegate
) : TeaserViewHolder(view) {
    private val title: TextView = view.findViewById(R.id.tvTeaserTitle)
    private val tag: TextView = view.findViewById(R.id.tvTeaserTag)
    private val comments: TextView = view.findViewById(R.id.tvTeaserComments)
    private val bookmark: TextView = view.findViewById(R.id.tvTeaserBookmark)

    override fun bind(item: TeaserItem, position: Int, payloads: List<Any>) {
        // Any item that is not an Article throws ClassCastException here.
        val article = (item as TeaserItem.Article).article
        title.text = article.title
        tag.text = article.tags.firstOrNull()?.name
        // The tag shows only when this holder was built to show tags and the article has at least
        // one.
        tag.isVisible = showsTag && article.tags.isNotEmpty()
        comments.text = itemView.resources.getQuantityString(R.plurals.teaser_comments, article.commentCount, article.commentCount)
        comments.isVisible = article.hasComments
        // The bookmark reads as set only for a signed-in user, even when the article itself is
        // bookmarked.
        bookmark.setText(if (item.isSignedIn && article.isBookmarked) R.string.teaser_bookmarked else R.string.teaser_bookmark)
        // Listeners are replaced on every bind, so a recycled row reports its current article,
        // never the previous one.
        itemView.setOnClickListener { delegate.onTeaserClick(article) }
        tag.setOnClickListener { delegate.onTagClick(article) }
        comments.setOnClickListener { delegate.onCommentsClick(article) }
        // Uses the position at click time rather than the bind's position argument, so moves since
        // binding are followed.
        bookmark.setOnClickListener { delegate.onBookmarkClick(article, bindingAdapterPosition) }
    }
}

/** An advert's slot: the advert once loaded, else the empty placeholder. */
class AdvertViewHolder(view: View, private val emptyPlaceHolder: Drawable) : TeaserViewHolder(view) {
    private val label: TextView = view.findViewById(R.id.tvTeaserAdvert)

    override fun bind(item: TeaserItem, position: Int, payloads: List<Any>) {
        // A plain Advert slot, or any other item, binds as null: no label text and the placeholder
        // background.
        val advert = (item as? TeaserItem.LoadedAdvert)?.advert
        label.text = advert?.let { itemView.resources.getString(R.string.teaser_advert, it.number) }
        itemView.background = if (advert == null) emptyPlaceHolder else null
    }
}
