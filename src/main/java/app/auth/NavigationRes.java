/*
 * Navigation graph ids; two names repeat in IdRes with different values.
 */
package app.auth;

/**
 * Navigation graph resource ids.
 */
public final class NavigationRes {
    public static final int forgot_password = 2131755013;

    public static final int login_register = 2131755015;
    public static final int email_verification = 2131755012;
}
