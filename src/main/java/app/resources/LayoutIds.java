/*
 * Four layout ids as compile-time int constants; the two general_error_view ids are adjacent,
 * horizontal then vertical.
 */
package app.resources;

/**
 * Layout resource ids.
 */
public final class LayoutIds {
	public static final int general_error_view_horizontal = 2131558581;
	public static final int general_error_view_vertical = 2131558582;
	public static final int mpu_advert_container = 2131558610;
	public static final int view_two_line = 2131558780;
}
