/*
 * Binds followed items to RecyclerView rows and merges every row's events into one shared flow.
 * submit replaces the whole list and the edit flag, then redraws all rows. Each view holder's
 * events are collected in a main-thread scope that exists while the adapter is attached to a
 * RecyclerView.
 */
package recycler

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltevio.discover.ui.followedcontent.FollowedContentAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import model.FollowedItem
import ui.followedcontent.adapter.FollowedContentViewHolder
import ui.followedcontent.adapter.FollowedItemViewHolder

/**
 * The followed items. Each row's actions go out on [actions] while the adapter is attached to a
 * list; [itemActions] hands them on.
 */
internal class FollowedContentAdapter(
    private val actions: MutableSharedFlow<FollowedContentAction>
) : RecyclerView.Adapter<FollowedContentViewHolder>() {

    var items: List<FollowedItem> = emptyList()
        private set
    private var editMode = false
    private var scope: CoroutineScope? = null

    @SuppressLint("NotifyDataSetChanged")
    fun submit(items: List<FollowedItem>, editMode: Boolean) {
        this.items = items
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun itemActions(): Flow<FollowedContentAction> = actions

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // A new scope is made on each attach, because a cancelled scope cannot launch again.
        scope = MainScope()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        scope?.cancel()
    }

    /**
     * Collection starts when a holder is created, not when it is bound, so one collector serves
     * the holder across rebinds. Holders created while the adapter is not attached send nothing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowedContentViewHolder =
        FollowedItemViewHolder(parent).also { holder ->
            scope?.launch { holder.events().collect { actions.emit(it) } }
        }

    override fun onBindViewHolder(holder: FollowedContentViewHolder, position: Int) =
        holder.bind(items[position], editMode)

    override fun getItemCount() = items.size
}
