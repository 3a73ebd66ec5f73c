/*
 * Holds named int constants that map layout names to their resource ids, with no behaviour or
 * state beyond these values.
 */
package app.auth;

/**
 * Layout resource ids.
 */
public final class LayoutRes {
    /**
     * Each value is a compile-time constant, so Java copies it into every class that reads it; a
     * changed number takes effect in those classes only after they are recompiled.
     */
    public static final int fragment_account_created = 2131558533;
    public static final int activity_email_verification = 2131558431;
    public static final int fragment_email_verification = 2131558546;
    public static final int fragment_email_verification_with_single_button = 2131558550;
    public static final int fragment_email_verification_initial = 2131558548;
    public static final int fragment_email_verification_success = 2131558549;
    public static final int fragment_email_verification_error_with_two_buttons = 2131558547;
    /**
     * All thirty-five values here are distinct, so each name maps to exactly one id and any of
     * them can serve as a switch case label without a duplicate-label compile error.
     */
    public static final int jaltevio_sso_button_social_def = 2131558698;
    public static final int jaltevio_sso_notice_centre = 2131558700;
    public static final int fragment_forgot_password = 2131558553;
    public static final int fragment_forgot_password_error = 2131558554;
    public static final int fragment_forgot_password_success = 2131558555;
    public static final int fragment_login_email = 2131558558;
    public static final int jaltevio_sso_button_social_network = 2131558699;
    public static final int fragment_delete_account = 2131558539;
    public static final int fragment_delete_error = 2131558540;
    public static final int fragment_delete_loading = 2131558541;
    public static final int fragment_delete_main_content = 2131558542;
    public static final int fragment_deleted_account = 2131558543;
    public static final int fragment_login_or_register = 2131558559;
    public static final int activity_login_or_register = 2131558440;
    public static final int activity_forgot_password = 2131558436;
    /**
     * The constants are not in numeric order, and nothing here depends on their order, so new
     * entries can go anywhere.
     */
    public static final int jaltevio_sso_row_hint_chooser = 2131558703;
    public static final int activity_register_email = 2131558446;
    public static final int fragment_register_email = 2131558572;
    public static final int jaltevio_sso_register_combo_field_def = 2131558701;
    public static final int jaltevio_sso_register_field_def = 2131558702;
    public static final int fragment_form = 2131558556;
    public static final int fragment_update_password = 2131558578;
    public static final int jaltevio_sso_row_hint_chooser_resume = 2131558704;
    public static final int jaltevio_sso_username_dialog = 2131558705;
    public static final int activity_update_password = 2131558450;
    public static final int login_dialog = 2131558591;
    public static final int activity_login_email = 2131558439;
    /**
     * A new entry needs a value not already used above, or two names would stand for the same
     * layout and could not both appear in one switch.
     */
    public static final int fragment_register = 2131558571;
}
