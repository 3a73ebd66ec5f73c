package registration

import app.model.UserInfo
import mapper.RegistrationObject

/** The profile that a registration form stands for. */
fun interface RegisterMapper<T> {
    fun map(form: T): UserInfo

    /** A new account: what its form says, not verified yet. */
    object Form : RegisterMapper<RegistrationObject> {
        override fun map(form: RegistrationObject) =
            UserInfo(email = form.email, firstName = form.firstname, lastName = form.lastname)
    }
}
