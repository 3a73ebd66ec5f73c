/*
 * Five boolean resource ids, consecutive from 2131034129 to 2131034133, all compile-time constants
 * that callers inline.
 */
package app.resources;

/**
 * Boolean resource ids.
 */
public final class BoolIds {
	public static final int isToolbarNestedScrollingEnabled = 2131034129;
	public static final int is_10inch_tablet = 2131034130;
	public static final int is_7inch_tablet = 2131034131;
	public static final int is_light_mode = 2131034132;
	public static final int is_tablet = 2131034133;
}
