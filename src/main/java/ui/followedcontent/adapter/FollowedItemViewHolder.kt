package ui.followedcontent.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jaltevio.discover.R
import model.FollowedItem

/** A followed item's row: its name, with its checkbox in edit mode. */
class FollowedItemViewHolder(parent: ViewGroup) :
    FollowedContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_followed_content, parent, false)) {

    override fun bind(item: FollowedItem, inEditMode: Boolean) {
        itemView.tag = item
        this.inEditMode = inEditMode
        nameView.text = item.name
        setDeleteCheckBoxVisible(inEditMode)
        updateCheckbox(item.isSelected)
    }
}
