/*
 * Turns clicks and long clicks on a followed-item row into FollowedContentAction events and draws
 * the row's selection checkbox. Subclasses supply bind, and each event reads the FollowedItem
 * stored in itemView's tag, so the tag must hold one before any click arrives. events() merges the
 * throttled click and long-click streams into one Flow. The click stream chooses its action from
 * inEditMode at the moment of each accepted click.
 */
package ui.followedcontent.adapter

import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.jaltevio.discover.R
import com.jaltevio.discover.app.flow.throttleFirst
import app.resources.DrawableIds
import app.ui.ViewUtils
import com.jaltevio.discover.app.ui.clicks
import com.jaltevio.discover.app.ui.hitRect
import com.jaltevio.discover.app.ui.longClicks
import com.jaltevio.discover.ui.followedcontent.FollowedContentAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import model.FollowedItem

abstract class FollowedContentViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {

    /**
     * Read on every accepted click, so changing it takes effect on the next click without
     * rebuilding the flows.
     */
    var inEditMode = false

    private val toggleView: ImageView
            by lazy { itemView.findViewById<ImageView>(R.id.followed_item_toggle) }

    val nameView: TextView
            by lazy { itemView.findViewById<TextView>(R.id.followed_item_name) }

    private suspend fun disableToggleDuringThrottle(view: View) {
        startThrottleDelay()
        flowOf(Unit).onStart {
            // disable the checkbox view
            view.isEnabled = false
        }.collect {
            // Throws if no activity can be found from the item view; while the activity is
            // finishing, the view is left disabled.
            val activity = ViewUtils.findActivityFromView(itemView)!!
            // skip if the activity is finishing
            if (activity.isFinishing) return@collect
            // re-enable views
            view.isEnabled = true
        }
    }

    private fun checkboxDrawable(isSelected: Boolean): Drawable =
        if (isSelected)
            /**
             * Throws if the drawable resource cannot be loaded.
             */
            AppCompatResources.getDrawable(itemView.context, DrawableIds.ic_checkbox_on)!!
        else
            AppCompatResources.getDrawable(itemView.context, DrawableIds.ic_checkbox_off)!!

    fun updateCheckbox(isSelected: Boolean) {
        getDeleteCheckBox().setImageDrawable(checkboxDrawable(isSelected))
        // Only animated drawables are started; a static drawable is simply shown.
        if (getDeleteCheckBox().drawable is AnimatedVectorDrawable) {
            (getDeleteCheckBox().drawable as AnimatedVectorDrawable).start()
        }
    }

    fun setDeleteCheckBoxVisible(visible: Boolean) {
        if (visible) {
            getDeleteCheckBox().visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the hidden checkbox takes no layout space.
            getDeleteCheckBox().visibility = View.GONE
        }
    }

    // Launches a coroutine that only waits for the throttle duration
    private fun startThrottleDelay() {
        CoroutineScope(Dispatchers.Main).launch {
            delay(THROTTLE)
        }
    }

    private fun getDeleteCheckBox() = toggleView
    /**
     * Throws if the tag is missing or is not a FollowedItem.
     */
    private fun getFollowedItem(view: View) = view.tag as FollowedItem
    private fun buildToggleEvent(itemView: View): FollowedContentAction.ToggleItem {
        val item = getFollowedItem(itemView)
        // The checkbox is redrawn from the item's current isSelected before the event is emitted;
        // the event does not change that value here.
        updateCheckbox(item.isSelected)
        return FollowedContentAction.ToggleItem(item)
    }
    private fun buildLongClickEvent(itemView: View): FollowedContentAction.LongClick  {
        val item = getFollowedItem(itemView)
        updateCheckbox(item.isSelected)
        return FollowedContentAction.LongClick(item)
    }
    /**
     * In edit mode, a click emits ToggleItem and first redraws the checkbox from the tagged
     * item's own isSelected. Otherwise it emits OpenFollowedContent. Clicks within THROTTLE ms of the last
     * accepted one are dropped.
     */
    fun click() =
        itemView.clicks()
            .onEach { disableToggleDuringThrottle(getDeleteCheckBox()) }
            .throttleFirst(THROTTLE)
            .map {
                if (inEditMode) {
                    buildToggleEvent(itemView)
                } else {
                    FollowedContentAction.OpenFollowedContent(getFollowedItem(itemView))
                }
            }
    /**
     * Every accepted long click emits LongClick, in edit mode or not.
     */
    private fun longClick() =
        itemView.longClicks()
            .onEach { disableToggleDuringThrottle(getDeleteCheckBox()) }
            .throttleFirst(THROTTLE)
            .map {
                // Also redraws the checkbox from the tagged item.
                buildLongClickEvent(itemView)
            }

    abstract fun bind(item: FollowedItem, inEditMode: Boolean)

    fun events(): Flow<FollowedContentAction> =
        flowOf(click(), longClick()).flattenMerge()

    init {
        // Posted so the checkbox bounds are read later, not during construction when the view has
        // not been laid out.
        itemView.post { setupTouchDelegate(this) }
    }

    companion object {
        /**
         * In milliseconds; it is both the throttle window and the delay length.
         */
        private const val THROTTLE = 500L

        private fun setupTouchDelegate(holder: FollowedContentViewHolder) {

            holder.getDeleteCheckBox()?.let {
                // Sets the delegate on the checkbox itself, using the rectangle from its own
                // hitRect.
                it.touchDelegate = ViewUtils.createTouchDelegate(
                    holder.getDeleteCheckBox(),
                    it.hitRect()
                )
            }
        }
    }
}
