package app.resources;

/**
 * Colour identifiers. These ints are not ARGB colour values, so passing one where a colour int is
 * expected paints an arbitrary colour. Resolve the id to a colour first. The values rise in the
 * same order as the names sort.
 */
public final class ColorIds {
	public static final int black_40p = 2131099687;
	/**
	 * Shares its name with AttrIds.colorApprove but holds a different number, so the two fields
	 * cannot stand in for each other.
	 */
	public static final int colorApprove = 2131099730;
	public static final int colorBackground = 2131099731;
	public static final int colorDivider = 2131099732;
	public static final int colorDividerOnDark = 2131099733;
	public static final int colorError = 2131099734;
	public static final int colorErrorSurface = 2131099735;
	public static final int colorExclusive = 2131099736;
	public static final int colorLauncherBackground = 2131099737;
	public static final int colorLiveBreaking = 2131099738;
	public static final int colorLiveBreakingSurface = 2131099739;
	public static final int colorOnBackground = 2131099740;
	public static final int colorOnError = 2131099741;
	public static final int colorOnPrimary = 2131099742;
	public static final int colorOnPrimarySurfaceSecondary = 2131099743;
	public static final int colorOnSurface = 2131099744;
	public static final int colorOpinion = 2131099745;
	public static final int colorPrimary = 2131099746;
	public static final int colorPrimaryDark = 2131099747;
	public static final int colorPrimaryOnDark = 2131099748;
	public static final int colorPrimaryOnSurface = 2131099749;
	public static final int colorPrimaryOnly = 2131099750;
	public static final int colorPrimarySurface = 2131099751;
	public static final int colorPrimaryVariant = 2131099753;
	public static final int colorShadow = 2131099754;
	public static final int colorSurface = 2131099755;
	public static final int colorSurfaceDark = 2131099756;
	public static final int colorSurfaceLight = 2131099757;
	public static final int colorSurfaceLightVariant = 2131099758;
	public static final int colorSurfaceVariant = 2131099759;
	/**
	 * The colorway names here also appear in AttrIds, each with a different value. Mixing the two
	 * classes resolves the wrong resource.
	 */
	public static final int colorwayDefault = 2131099760;
	public static final int colorwayOpinionDefault = 2131099761;
	public static final int colorwayOpinionVariantFour = 2131099762;
	public static final int colorwayOpinionVariantOne = 2131099763;
	public static final int colorwayOpinionVariantThree = 2131099764;
	public static final int colorwayOpinionVariantTwo = 2131099765;
	public static final int colorwaySurfaceDefault = 2131099766;
	public static final int colorwaySurfaceVariantFour = 2131099767;
	public static final int colorwaySurfaceVariantOne = 2131099768;
	public static final int colorwaySurfaceVariantThree = 2131099769;
	public static final int colorwaySurfaceVariantTwo = 2131099770;
	public static final int colorwayTeaserLiveDefault = 2131099771;
	public static final int colorwayTeaserLiveVariantOne = 2131099772;
	public static final int colorwayTeaserLiveVariantTwo = 2131099773;
	public static final int colorwayVariantFour = 2131099774;
	public static final int colorwayVariantOne = 2131099775;
	public static final int colorwayVariantThree = 2131099776;
	public static final int colorwayVariantTwo = 2131099777;
	public static final int podcast_bottom_spacing_background = 2131100428;
	public static final int podcast_card_duration_bg_color = 2131100429;
	public static final int podcast_player_seekbar_bg = 2131100431;
	public static final int podcast_player_seekbar_primary_progress = 2131100432;
	public static final int podcast_player_seekbar_secondary_progress = 2131100433;
	public static final int podcasts_mini_player_tag_text_color = 2131100434;
	public static final int red = 2131100446;
	public static final int selector_approve = 2131100455;
	public static final int selector_colorway_default = 2131100456;
	public static final int selector_colorway_variant_one = 2131100457;
	public static final int selector_colorway_variant_two = 2131100458;
	public static final int selector_opinion = 2131100459;
	public static final int selector_outlined_stroke_on_primary_surface = 2131100460;
	public static final int selector_primary = 2131100461;
	public static final int selector_primary_on_surface = 2131100462;
	public static final int semiTransparentGrey = 2131100463;
	public static final int textColorPrimary = 2131100485;
	public static final int textColorSecondary = 2131100486;
	public static final int textColorTertiary = 2131100487;
	public static final int text_color_primary_color_list = 2131100488;
	public static final int text_color_secondary_color_list = 2131100489;
	public static final int text_color_tertiary_color_list = 2131100490;
	public static final int trinity_mirror_apple_color = 2131100493;
	public static final int white_10p = 2131100515;
	public static final int white_38p = 2131100516;
	public static final int white_87p = 2131100517;
	/**
	 * Every field is a constant expression, so any of them can be used as a switch case label.
	 */
	public static final int yellow = 2131100523;
}
