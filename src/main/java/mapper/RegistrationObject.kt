package mapper

/** What the registration form holds. */
data class RegistrationObject(
    val email: String,
    val password: String,
    val firstname: String,
    val lastname: String
)
