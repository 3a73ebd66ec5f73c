/*
 * Shows a mixed list of teasers in a RecyclerView. submit replaces the whole list, getItemViewType
 * sorts each item into article, advert or popular tags, and onCreateViewHolder builds the holder
 * for that type. Both onBindViewHolder overloads hand the item, its position and any payloads to
 * the holder's bind. Subclasses choose only the article view type, through the protected
 * accessors, because the type constants are private. The page's delegate supplies the wide layout
 * flag, receives each new popular tags holder and is passed to each article holder.
 */
package app.teaseradapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageratio.ImageRatioResolver
import app.sso.SsoRepository
import com.jaltevio.domain.model.ArticleUi
import ef.R
import teaser.TeaserItem
import teaser.TeaserPopularTagsPresenter
import teaser.adapter.holder.AdvertViewHolder
import teaser.adapter.holder.ArticleTeaserViewHolder
import teaser.adapter.holder.PopularTagsViewHolder
import teaser.adapter.holder.TeaserPopularTagsViewHolder
import teaser.adapter.holder.TeaserViewHolder

/** What a teaser list asks of the page showing it: its layout and where clicks go. */
interface TeaserAdapterHelperDelegate {
    /** Teasers laid out wide (tablets). */
    fun isWideLayout(): Boolean
    fun onTeaserClick(article: ArticleUi)
    fun onBookmarkClick(article: ArticleUi, position: Int)
    fun onTagClick(article: ArticleUi)
    fun onCommentsClick(article: ArticleUi)

    /** A popular tags teaser was made: its click flows are the page's to collect. */
    fun onPopularTagsHolder(holder: TeaserPopularTagsViewHolder)
}

/**
 * A topic page's teasers: articles (in the view type the subclass picks), advert slots (empty ones
 * show [emptyPlaceHolder]) and the popular tags teaser.
 */
abstract class TeaserAdapterBase(
    private val teaserAdapterHelperDelegate: TeaserAdapterHelperDelegate,
    private val imageRatioResolver: ImageRatioResolver,
    private val emptyPlaceHolder: Drawable,
    private val isTapTagEnabled: Boolean,
    protected val ssoRepository: SsoRepository
) : RecyclerView.Adapter<TeaserViewHolder>() {

    /**
     * Replaced as a whole by submit and never changed in place; getItemCount and both binds read
     * it by position.
     */
    private var items: List<TeaserItem> = emptyList()

    fun submit(items: List<TeaserItem>) {
        this.items = items
        // Every row is redrawn, because no difference between the old and new lists is worked out.
        notifyDataSetChanged()
    }

    /**
     * Called only for article items. It should return one of the accessors' values: a number that
     * matches ADVERT or POPULAR_TAGS would build that holder instead, and any other number builds
     * a plain article holder.
     */
    abstract fun viewType(teaserItem: TeaserItem): Int

    protected fun isWideLayout(): Boolean = teaserAdapterHelperDelegate.isWideLayout()

    protected fun hasTapTag(): Boolean = isTapTagEnabled

    protected fun defaultViewType(): Int = ARTICLE

    /** An article teaser that shows its tag. */
    protected fun alternateViewType(): Int = ARTICLE_WITH_TAG

    override fun getItemCount(): Int = items.size

    /**
     * Any item that is neither an article nor the popular tags teaser is treated as an advert
     * slot.
     */
    override fun getItemViewType(position: Int): Int =
        when (val item = items[position]) {
            is TeaserItem.Article -> viewType(item)
            is TeaserItem.PopularTagTeaser -> POPULAR_TAGS
            else -> ADVERT
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeaserViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than popular tags and advert becomes an article holder, which shows
        // its tag only for ARTICLE_WITH_TAG.
        return when (viewType) {
            // The delegate gets the holder once, when it is made; a holder that is recycled and
            // bound again is not passed to it again.
            POPULAR_TAGS -> PopularTagsViewHolder(
                inflater.inflate(R.layout.item_teaser_popular_tags, parent, false),
                TeaserPopularTagsPresenter(parent.context)
            ).also(teaserAdapterHelperDelegate::onPopularTagsHolder)
            // The slot's minimum height follows the ratio at the list's width: with the default
            // ratio, a 1080 pixel wide parent gives 1080 × 250 / 300 = 900.
            ADVERT -> AdvertViewHolder(inflater.inflate(R.layout.item_teaser_advert, parent, false), emptyPlaceHolder)
                .also { it.itemView.minimumHeight = imageRatioResolver.heightFor(parent.width) }
            else -> ArticleTeaserViewHolder(
                inflater.inflate(R.layout.item_teaser_article, parent, false),
                viewType == ARTICLE_WITH_TAG,
                teaserAdapterHelperDelegate
            )
        }
    }

    /**
     * Without payloads the holder gets an empty list, which is the same call as a full bind
     * through the three-argument overload.
     */
    override fun onBindViewHolder(holder: TeaserViewHolder, position: Int) =
        holder.bind(items[position], position, emptyList())

    override fun onBindViewHolder(holder: TeaserViewHolder, position: Int, payloads: List<Any>) =
        holder.bind(items[position], position, payloads)

    /**
     * The four values must stay distinct, because getItemViewType and onCreateViewHolder tell the
     * holders apart by these numbers alone.
     */
    private companion object {
        const val ARTICLE = 0
        const val ARTICLE_WITH_TAG = 1
        const val ADVERT = 2
        const val POPULAR_TAGS = 3
    }
}
