package app.auth.repository

import com.jaltevio.auth.data.api.LoginRadiusRemoteService
import consent.ConsentForms
import io.reactivex.Observable

/** The consents a new account gives, from the sign-in proxy. */
class ConsentFormsUseCase(private val remoteService: LoginRadiusRemoteService.Endpoints) {
    fun execute(apiKey: String): Observable<ConsentForms> = remoteService.consentForms(apiKey)
}
