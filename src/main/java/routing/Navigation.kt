package routing

import android.app.Activity
import android.content.Intent
import com.jaltevio.auth.ui.forgotpassword.ForgotPasswordFragment
import com.jaltevio.auth.ui.loginemail.LoginEmailFragment
import com.jaltevio.auth.ui.registeremail.RegisterEmailFragment
import com.jaltevio.domain.model.auth.SsoEvent.SsoEventOrigin
import com.jaltevio.topic.ui.single.SingleTopicActivity
import repository.TopicRepository

/** Moves between the sign-in screens that [authNavigation] shows, and opens followed topics. */
class Navigation(
    private val authNavigation: AuthNavigation,
    private val topicRepository: TopicRepository
) {
    fun navigateBack() = authNavigation.back()

    /** The email sign-in of the sign-in that [origin] asked for. */
    fun navigateToSocialLogin(origin: SsoEventOrigin) {
        authNavigation.origin = origin
        authNavigation.show(LoginEmailFragment.newInstance("", false), EMAIL_LOGIN)
    }

    /** After a registration: the email sign-in, with the registered address. */
    fun navigateToRoute(email: String) = authNavigation.show(LoginEmailFragment.newInstance(email, false), EMAIL_LOGIN)

    /** The forgot password screen, for [email]. */
    fun forgotPassword(email: String) = authNavigation.show(ForgotPasswordFragment.newInstance(email), FORGOT_PASSWORD)

    /** The registration screen. */
    fun registerEmail() = authNavigation.show(RegisterEmailFragment(), REGISTER_EMAIL)

    /**
     * Opens the followed item [id] (a topic key) of the group [type]: topics, tags and authors are
     * all topics of the feed, shown by the single topic screen under their name.
     */
    fun navigate(activity: Activity, type: String, id: String) = activity.startActivity(
        Intent(activity, SingleTopicActivity::class.java)
            .putExtra("topic_key", id)
            .putExtra("activity_title", topicRepository.getTopic(id).name)
    )

    private companion object {
        const val EMAIL_LOGIN = "email_login"
        const val FORGOT_PASSWORD = "forgot_password"
        const val REGISTER_EMAIL = "register_email"
    }
}
