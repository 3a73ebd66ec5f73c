/*
 * Collects string ids as compile-time int constants that other classes inline when compiled. They
 * are listed alphabetically, with values rising from 2131951651 for app_name to 2131952586 for
 * web_view_error_message. No two values are the same, so all of them can be used together as
 * switch case labels.
 */
package app.resources;

/**
 * String resource ids.
 */
public final class StringIds {
	public static final int app_name = 2131951651;
	public static final int bookmarks_title = 2131951698;
	public static final int button_connection_refresh = 2131951708;
	public static final int error_no_connection_content_desc = 2131951865;
	public static final int error_no_connection_info_text = 2131951866;
	public static final int error_no_connection_lead_text = 2131951867;
	public static final int error_unknown_content_desc = 2131951871;
	public static final int error_unknown_description = 2131951872;
	public static final int error_unknown_title = 2131951873;
	/**
	 * The four feature_disc ids are consecutive, from 2131951940 to 2131951943, and each primary
	 * text is directly followed by its secondary text.
	 */
	public static final int feature_disc_add_topic_primary_text = 2131951940;
	public static final int feature_disc_add_topic_secondary_text = 2131951941;
	public static final int feature_disc_authors_primary_text = 2131951942;
	public static final int feature_disc_authors_secondary_text = 2131951943;
	public static final int followed_tags_menu_edit = 2131951962;
	public static final int icons_dynamic_font = 2131951987;
	public static final int legal_highlight_privacy = 2131952072;
	public static final int legal_highlight_terms = 2131952073;
	public static final int legal_warning_terms_conditions = 2131952074;
	/**
	 * loading and the three loading_articles ids fill 2131952081 to 2131952084, ordered bottom,
	 * content_desc, top.
	 */
	public static final int loading = 2131952081;
	public static final int loading_articles_bottom_text = 2131952082;
	public static final int loading_articles_content_desc = 2131952083;
	public static final int loading_articles_top_text = 2131952084;
	public static final int native_ad_advertisement = 2131952233;
	public static final int sections_icon = 2131952288;
	public static final int share = 2131952289;
	/**
	 * snackbar_topic_added and snackbar_topic_removed are two apart, at 2131952300 and 2131952302,
	 * so adding 1 to one does not give the other.
	 */
	public static final int snackbar_topic_added = 2131952300;
	public static final int snackbar_topic_removed = 2131952302;
	public static final int toolbar_navigation_content_desc = 2131952357;
	public static final int web_view_error_message = 2131952586;
}
