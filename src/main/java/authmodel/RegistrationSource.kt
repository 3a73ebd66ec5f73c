package authmodel

/** How an account tracked for analytics was registered: the method its event names. */
object RegistrationSource {
    const val Email = "email"
}
