/*
 * Int ids of the sign-in screens' views, fragments and navigation actions, grouped loosely by
 * screen: login or register, email login and registration, email verification, forgotten and
 * updated passwords, account deletion, error pages, the username and notice centre dialogs and the
 * login dialog. They are compile-time constants copied into callers, and each must equal the id
 * the resources give that name. findViewById returns null for an id that no view in the hierarchy
 * carries.
 */
package app.auth;

/**
 * View, fragment and navigation action ids.
 */
public final class IdRes {
    /**
     * Destinations of the login or register flow and the actions between them; action names read
     * as source_to_target, so, going by its name,
     * action_loginOrRegisterFragment_to_loginEmailFragment leads from the login-or-register
     * destination to email login.
     */
    public static final int accountCreatedFragment = 2131361849;
    public static final int action_loginEmailFragment_to_ForgotPassword = 2131361886;
    public static final int action_loginOrRegisterFragment_to_accountCreatedFragment = 2131361887;
    public static final int action_loginOrRegisterFragment_to_loginEmailFragment = 2131361888;
    public static final int action_loginOrRegisterFragment_to_registerEmailFragment = 2131361889;
    public static final int action_account_created = 2131361854;
    public static final int loginEmailFragment = 2131362647;
    public static final int loginOrRegisterFragment = 2131362649;
    public static final int navigationForgotPassword = 2131362803;
    public static final int registerEmailFragment = 2131362912;
    /**
     * The fcv ids come one per flow: two for email verification, then forgot password, login or
     * register, and email registration; the update password and email login ones sit further down.
     */
    public static final int fcvEmailVerification = 2131362395;
    public static final int fcvEmailVerificationFragment = 2131362396;
    public static final int fcvForgotPasswordFragment = 2131362398;
    public static final int fcvLoginOrRegisterFragment = 2131362401;
    public static final int fcvRegisterEmailFragment = 2131362407;
    /**
     * Same name as NavigationRes.email_verification but a different value; the two are not
     * interchangeable, so the class name must be written out wherever both are used.
     */
    public static final int email_verification = 2131362323;
    /**
     * Email verification destinations, followed by the actions to its error pages with one and
     * with two buttons.
     */
    public static final int emailVerificationAccountCreatedFragment = 2131362318;
    public static final int emailVerificationErrorWithSingleButtonFragment = 2131362319;
    public static final int emailVerificationErrorWithTwoButtonsFragment = 2131362320;
    public static final int emailVerificationInitialFragment = 2131362321;
    public static final int action_error_with_single_button = 2131361875;
    public static final int action_error_with_two_buttons = 2131361876;
    /**
     * The account created toolbar, its two headers and the root views of the account created and
     * email verification screens.
     */
    public static final int bar_trinity_mirror_account_created_toolbar = 2131361987;
    public static final int trinity_mirror_account_created_header1 = 2131363175;
    public static final int trinity_mirror_account_created_header2 = 2131363176;
    public static final int trinity_mirror_account_created_root = 2131363177;
    public static final int trinity_mirror_email_verification_error_two_buttons_root = 2131363178;
    public static final int trinity_mirror_email_verification_initial_root = 2131363179;
    public static final int trinity_mirror_email_verification_single_button_root = 2131363180;
    public static final int trinity_mirror_email_verification_success_root = 2131363181;
    /**
     * Forgot password actions to its error and success pages, then the three destinations they
     * connect.
     */
    public static final int action_forgot_password_error = 2131361877;
    public static final int action_forgot_password_success = 2131361878;
    public static final int forgotPasswordErrorFragment = 2131362451;
    public static final int forgotPasswordFragment = 2131362452;
    public static final int forgotPasswordSuccessFragment = 2131362453;
    public static final int separator = 2131362966;
    public static final int btnEmailRegistration = 2131362030;
    public static final int ll_trinity_mirror_login_email_root = 2131362642;
    public static final int btnCreate = 2131362022;
    public static final int evEmail = 2131362334;
    public static final int evPassword = 2131362335;
    /**
     * Delete dialog states (error, loading, main content) and its controls; by their names, the
     * Delete ids belong to the confirming dialog and the Deleted ids to the one shown after
     * deletion.
     */
    public static final int fragment_delete_error = 2131362460;
    public static final int fragment_delete_loading = 2131362461;
    public static final int fragment_delete_main_content = 2131362462;
    public static final int btnDeleteDialogCancel = 2131362024;
    public static final int btnDeleteDialogDelete = 2131362025;
    public static final int btnDeletedDialogClose = 2131362027;
    public static final int ivDeleteDialogCancelButton = 2131362546;
    public static final int ivDeletedDialogCancelButton = 2131362547;
    public static final int tvDeleteDialogText = 2131363206;
    public static final int tvDeleteDialogTitle = 2131363207;
    public static final int tvDeleteDialogWarning = 2131363208;
    public static final int tvDeletedDialogText = 2131363209;
    public static final int tvDeletedDialogTitle = 2131363210;
    public static final int viewDeleteSeparator = 2131363324;
    public static final int viewDeletedSeparator = 2131363325;
    /**
     * Error page controls: left and right buttons for the two-button page, a single button for the
     * other, and the title and text shared by both.
     */
    public static final int btnErrorLeft = 2131362032;
    public static final int btnErrorRight = 2131362033;
    public static final int tvErrorTitle = 2131363217;
    public static final int tvErrorText = 2131363216;
    public static final int btnError = 2131362031;
    public static final int btnSend = 2131362060;
    public static final int gevNoConnection = 2131362488;
    public static final int ivWarningDialog = 2131362572;
    public static final int btnSignIn = 2131362062;
    public static final int tilEmail = 2131363135;
    public static final int llRegistrationFields = 2131362637;
    public static final int toolbar = 2131363156;
    public static final int tiEmail = 2131363134;
    public static final int tvNote = 2131363225;
    public static final int tvSocial = 2131363240;
    public static final int tvSocialProviders = 2131363241;
    public static final int jaltevio_input_text = 2131362909;
    public static final int tvConsent = 2131363205;
    public static final int tvIntro = 2131363222;
    public static final int ll_trinity_mirror_social_button = 2131362643;
    public static final int btnForgotPassword = 2131362038;
    public static final int divider = 2131362297;
    public static final int btnRegister = 2131362056;
    public static final int tvRegisterSocial = 2131363238;
    public static final int tvRegisterTerms = 2131363239;
    public static final int tv_trinity_mirror_chooser_text = 2131363268;
    public static final int iv_trinity_mirror_chooser_icon = 2131362574;
    public static final int spinner_trinity_mirror = 2131363000;
    public static final int tv_trinity_mirror_spinner_error = 2131363270;
    public static final int btnReset = 2131362058;
    public static final int jaltevio_input_layout = 2131362908;
    public static final int trinity_mirror_input_layout = 2131363182;
    public static final int btnDone = 2131362029;
    public static final int tvEmail = 2131363213;
    public static final int tvSuccessText = 2131363247;
    public static final int tvSuccessTitle = 2131363248;
    /**
     * The update password form, its password and confirm fields and its reset button.
     */
    public static final int trinity_mirror_update_password_confirm = 2131363196;
    public static final int trinity_mirror_update_password_form = 2131363197;
    public static final int trinity_mirror_update_password_password = 2131363198;
    public static final int trinity_mirror_update_password_reset_button = 2131363199;
    public static final int fcvUpdatePasswordFragment = 2131362409;

    public static final int fcvLoginEmailFragment = 2131362400;
    public static final int tvRedirectFromLinking = 2131363237;

    public static final int tvTitle = 2131363264;

    public static final int btnResend = 2131362057;
    public static final int btnStartAgain = 2131362064;

    public static final int groupSocial = 2131362497;
    public static final int tv_trinity_mirror_login_button_title = 2131363269;
    public static final int iv_trinity_mirror_login_button_icon = 2131362575;

    /**
     * Username dialog ids: done and save buttons, the done and register groups, an error view, a
     * done animation and two titles.
     */
    public static final int sso_username_done_button = 2131363022;
    public static final int sso_username_save_button = 2131363023;
    public static final int sso_username_dialog_done_group = 2131363017;
    public static final int sso_username_dialog_error = 2131363019;
    public static final int sso_username_dialog_register_group = 2131363020;
    public static final int sso_username_dialog_done_animation = 2131363016;
    public static final int sso_username_dialog_title = 2131363021;
    public static final int sso_username_dialog_done_title = 2131363018;

    /**
     * Notice centre close button, main text and title, matching the notice centre dimensions in
     * DimenRes.
     */
    public static final int sso_notice_centre_close_button = 2131363013;
    public static final int sso_notice_centre_main_text = 2131363014;
    public static final int sso_notice_centre_title = 2131363015;

    /**
     * Login dialog controls: cancel, Google and sign-in buttons, its text and its title.
     */
    public static final int login_dialog_cancel_button = 2131362650;
    public static final int login_dialog_google_button = 2131362651;
    public static final int login_dialog_signin_button = 2131362652;
    public static final int login_dialog_text = 2131362653;
    public static final int login_dialog_title = 2131362654;


    public static final int btnRetry = 2131362059;
    /**
     * Same name as NavigationRes.login_register but a different value; which one a caller gets
     * depends on the class it names.
     */
    public static final int login_register = 2131362655;

    public static final int rootView = 2131362924;

    public static final int guideline = 2131362501;
    public static final int llSocial = 2131362638;
    public static final int trinity_mirror_profile_main_content = 2131363194;
}
