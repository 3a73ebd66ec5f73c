/*
 * Looks up the views of the followed item layout once, at bind time, and keeps them in final
 * fields. Callers then avoid repeated findViewById calls.
 */
package com.jaltevio.discover.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.airbnb.lottie.LottieAnimationView;
import discover.R;

/** The views of the layout fragment_followed_item. */
public final class FragmentFollowedItemBinding {
	public final View root;
	public final RecyclerView followedContentList;
	public final ImageView followedContentDeleteButton;
	public final TextView followedEmptyText;
	public final LottieAnimationView followedEmptyAnimation;

	private FragmentFollowedItemBinding(View root) {
		this.root = root;
		// findViewById returns null for an id that is absent under the root, so these fields are
		// non-null only when the root is that layout.
		followedContentList = root.findViewById(R.id.followed_content_list);
		followedContentDeleteButton = root.findViewById(R.id.followed_content_delete_button);
		followedEmptyText = root.findViewById(R.id.followed_empty_text);
		followedEmptyAnimation = root.findViewById(R.id.followed_empty_animation);
	}

	/**
	 * bind does no checks of its own; pass it the inflated root of fragment_followed_item.
	 */
	public static FragmentFollowedItemBinding bind(View root) {
		return new FragmentFollowedItemBinding(root);
	}
}
