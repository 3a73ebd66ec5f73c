/*
 * Lists drawable ids as compile-time int constants, which callers inline when compiled, so a
 * changed value needs those callers recompiled. Names are in alphabetical order, values increase
 * with them, and most groups are separated by gaps.
 */
package app.resources;

/**
 * Drawable resource ids.
 */
public final class DrawableIds {
	public static final int article_media_share_btn_bg = 2131230826;
	public static final int ic_arrow_back_article = 2131231055;
	public static final int ic_arrow_back_primary = 2131231056;
	public static final int ic_arrow_back_white = 2131231057;
	public static final int ic_bookmarks = 2131231064;
	/**
	 * ic_checkbox_off and ic_checkbox_on are adjacent, at 2131231076 and 2131231077, with off
	 * first.
	 */
	public static final int ic_checkbox_off = 2131231076;
	public static final int ic_checkbox_on = 2131231077;
	public static final int ic_comment = 2131231081;
	public static final int ic_edit = 2131231090;
	public static final int ic_fab_delete = 2131231092;
	/**
	 * The three ic_general_error ids run from 2131231096 to 2131231098 with no gap, in the order
	 * loading, no_connection, web.
	 */
	public static final int ic_general_error_loading = 2131231096;
	public static final int ic_general_error_no_connection = 2131231097;
	public static final int ic_general_error_web = 2131231098;
	public static final int ic_launcher_background = 2131231160;
	public static final int ic_launcher_foreground = 2131231161;
	public static final int ic_mode_edit = 2131231174;
	public static final int ic_mode_edit_close = 2131231175;
	public static final int ic_play = 2131231325;
	public static final int ic_profile_default_avatar = 2131231340;
	public static final int placeholder_solid_gray = 2131231458;
	/**
	 * The plain and filled shape_article_index circles differ by one, at 2131231511 and
	 * 2131231512.
	 */
	public static final int shape_article_index_circle_background = 2131231511;
	public static final int shape_article_index_filled_circle_background = 2131231512;
	public static final int shape_divider_dotted = 2131231515;
	public static final int shape_primary = 2131231523;
	public static final int shape_round_background = 2131231524;
	public static final int shape_rounded_red = 2131231525;
}
