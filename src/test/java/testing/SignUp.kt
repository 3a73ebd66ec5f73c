package testing

import com.jaltevio.main.App
import java.io.File
import mapper.RegistrationObject

/** Registers Ann Lee under [email] and opens the mailed link: signed in, with the tokens kept. */
fun LocalServer.signUp(app: App, email: String) {
    put("sso/sott", """{"sott":"s1"}""")
    put("sso/consents", """{"events":[],"consentOptionIds":[]}""")
    app.authRepository.register(RegistrationObject(email, "pw1", "Ann", "Lee")).blockingFirst()
    val token = File(app.filesDir, "loginradius-mail/$email").readLines().last().substringAfterLast('=')
    app.ssoRepository.loginWithToken(token).blockingFirst()
}
