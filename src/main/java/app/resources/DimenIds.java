package app.resources;

/**
 * Dimension identifiers. The size itself is resolved at runtime from the resource, so arithmetic
 * on these ints gives no meaningful length.
 */
public final class DimenIds {
	public static final int article_detail_content_margin_left = 2131165278;
	public static final int article_detail_content_margin_right = 2131165279;
	public static final int avatarSizeLarge = 2131165293;
	public static final int avatarSizeMedium = 2131165294;
	public static final int avatarSizeSmall = 2131165295;
	public static final int buttonCornerRadius = 2131165299;
	public static final int buttonHeight = 2131165300;
	public static final int buttonSmallHeight = 2131165301;
	public static final int general_error_button_margin_top = 2131165493;
	public static final int general_error_description_margin_top = 2131165494;
	public static final int general_error_gap_big = 2131165495;
	public static final int general_error_gap_extra_big = 2131165496;
	public static final int general_error_gap_mini = 2131165497;
	public static final int general_error_gap_normal = 2131165498;
	public static final int general_error_gap_small = 2131165499;
	public static final int general_error_image_margin_top = 2131165500;
	public static final int general_error_image_width = 2131165501;
	public static final int general_error_margin_bottom = 2131165502;
	public static final int iconSize = 2131165512;
	public static final int iconSizeLarge = 2131165513;
	public static final int iconSizeSmall = 2131165514;
	public static final int imageCornerRadius = 2131165515;
	public static final int letterSpacingBody1 = 2131165566;
	public static final int lineSpacingExtraH5 = 2131165567;
	public static final int lineSpacingExtraH6 = 2131165568;
	public static final int lineSpacingExtraParagraph = 2131165569;
	public static final int lineSpacingExtraSubtitle1 = 2131165570;
	public static final int lineSpacingExtraSubtitle2 = 2131165571;
	public static final int listSingleItemHeight = 2131165572;
	public static final int listSubheadingHeight = 2131165573;
	public static final int listTwoLineDenseHeight = 2131165574;
	public static final int liveCircleSize = 2131165575;
	/**
	 * This is an identifier, not ViewGroup.LayoutParams.MATCH_PARENT (-1). Assigned straight to a
	 * layout width, this large positive value would be read as a size in pixels.
	 */
	public static final int match_parent = 2131165743;
	public static final int myaccountTextOffset = 2131165997;
	public static final int paragraphVerticalMargin = 2131166016;
	public static final int placeholder_logo_large_height = 2131166017;
	public static final int placeholder_logo_large_width = 2131166018;
	public static final int progressbar_height = 2131166041;
	public static final int progressbar_width = 2131166042;
	public static final int roundButtonCornerRadius = 2131166043;
	public static final int tab_layout_height = 2131166066;
	public static final int tagButtonCornerRadius = 2131166067;
	public static final int textSizeBody1 = 2131166087;
	public static final int textSizeBody2 = 2131166088;
	public static final int textSizeCaption = 2131166089;
	public static final int textSizeH1 = 2131166090;
	public static final int textSizeH2 = 2131166091;
	public static final int textSizeH3 = 2131166092;
	public static final int textSizeH4 = 2131166093;
	public static final int textSizeH5 = 2131166094;
	public static final int textSizeH6 = 2131166095;
	public static final int textSizeParagraph = 2131166096;
	public static final int textSizeSubtitle1 = 2131166097;
	public static final int textSizeSubtitle2 = 2131166098;
	public static final int toolbar_elevation = 2131166100;
	public static final int toolbar_logo_height = 2131166101;
	public static final int toolbar_logo_width = 2131166102;
	public static final int trinity_mirror_profile_margin_end = 2131166131;
	public static final int trinity_mirror_profile_margin_start = 2131166132;
	public static final int viewMargin = 2131166219;
	public static final int viewMarginDoubleExtraLarge = 2131166220;
	public static final int viewMarginExtraLarge = 2131166221;
	public static final int viewMarginExtraSmall = 2131166222;
	public static final int viewMarginLarge = 2131166223;
	public static final int viewMarginSmall = 2131166224;
	public static final int viewMarginSmallest = 2131166225;
	public static final int viewMarginTripleExtraLarge = 2131166226;
	/**
	 * This is an identifier, not ViewGroup.LayoutParams.WRAP_CONTENT (-2). It has to be resolved
	 * before it can serve as a size.
	 */
	public static final int wrap_content = 2131166228;
}
