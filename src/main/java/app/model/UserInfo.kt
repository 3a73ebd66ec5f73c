package app.model

/** The signed-in user's profile. */
data class UserInfo(
    val userId: String = "",
    val email: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val nickname: String = "",
    val isVerified: Boolean = false
)
