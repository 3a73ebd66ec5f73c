/*
 * Int ids of the sign-in screens' dimension resources, grouped by where they are used: form gaps
 * and margins, the login dialog, the notice centre, the username dialog, button minimum widths,
 * and the forgotten-password and success images. Being static final ints, they are compile-time
 * constants copied into callers at build time, so a changed value reaches a caller only when that
 * caller is rebuilt.
 */
package app.auth;

/**
 * Dimension resource ids.
 */
public final class DimenRes {
    /**
     * Each value must be the id the resources give the dimension of that name; looking up an id
     * with no resource behind it, for example through Resources.getDimensionPixelSize, throws
     * Resources.NotFoundException.
     */
    public static final int trinity_mirror_gap_button = 2131166114;
    public static final int trinity_mirror_gap_extra_big = 2131166115;
    public static final int trinity_mirror_gap_extra_extra_big = 2131166116;
    public static final int trinity_mirror_gap_extra_extra_extra_big = 2131166117;
    public static final int trinity_mirror_gap_form = 2131166118;
    public static final int trinity_mirror_login_or_register_button_gap = 2131166122;
    public static final int trinity_mirror_login_or_register_button_top_margin = 2131166123;
    public static final int trinity_mirror_login_or_register_intro_text_side_margin = 2131166124;
    public static final int trinity_mirror_login_or_register_intro_text_top_margin = 2131166125;
    public static final int trinity_mirror_login_or_register_note_top_margin = 2131166126;
    public static final int trinity_mirror_login_or_register_social_text_top_margin = 2131166127;
    public static final int trinity_mirror_verification_top_margin = 2131166133;

    /**
     * Login dialog sizes: the top margins of the dialog and its button, the close icon's padding,
     * the title's margins on three sides and the dialog's minimum width.
     */
    public static final int login_dialog_button_margin_top = 2131165576;
    public static final int login_dialog_ic_close_padding = 2131165577;
    public static final int login_dialog_margin_top = 2131165578;
    public static final int login_dialog_min_width = 2131165579;
    public static final int login_dialog_title_margin_end = 2131165580;
    public static final int login_dialog_title_margin_start = 2131165581;
    public static final int login_dialog_title_margin_top = 2131165582;

    /**
     * Notice centre sizes for its close button, divider, main text and title, plus the minimum
     * width of the whole notice.
     */
    public static final int sso_notice_centre_close_button_margin_bottom = 2131166053;
    public static final int sso_notice_centre_close_button_margin_top = 2131166054;
    public static final int sso_notice_centre_divider_margin_top = 2131166055;
    public static final int sso_notice_centre_main_text_margin_end = 2131166056;
    public static final int sso_notice_centre_main_text_margin_start = 2131166057;
    public static final int sso_notice_centre_main_text_margin_top = 2131166058;
    public static final int sso_notice_centre_min_width = 2131166059;
    public static final int sso_notice_centre_title_margin_end = 2131166060;
    public static final int sso_notice_centre_title_margin_start = 2131166061;
    public static final int sso_notice_centre_title_margin_top = 2131166062;

    public static final int sso_username_dialog_min_width = 2131166065;

    /**
     * One minimum width each for the done, reset and retry buttons, so each can be changed without
     * touching the others.
     */
    public static final int button_done_minwidth = 2131165302;
    public static final int button_reset_minwidth = 2131165303;
    public static final int button_retry_minwidth = 2131165304;

    /**
     * Height and width come in pairs for the forgotten-password error and success images, and
     * again for the success check mark below.
     */
    public static final int forgotten_password_error_image_height = 2131165489;
    public static final int forgotten_password_error_image_width = 2131165490;
    public static final int forgotten_password_success_image_height = 2131165491;
    public static final int forgotten_password_success_image_width = 2131165492;

    public static final int sso_success_check_height = 2131166063;
    public static final int sso_success_check_width = 2131166064;

    public static final int min_button_size = 2131165784;
    public static final int min_button_width_size = 2131165785;
}
