/*
 * Builds a JSON registration body from the form object and the consent forms. It then submits the
 * body with a SOTT through the LoginRadius SDK register call, wrapped in an Observable. The body
 * is built eagerly when register is called, while the request runs only on subscription. On
 * success, registerMapper maps the submitted registration object to UserInfo, and the server
 * response is not used. On failure, the callback-supplied errorMapper produces an error result.
 */
package app.auth.repository

import mapper.ErrorMapper
import mapper.RegistrationObject
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.resource.QueryParams
import com.loginradius.androidsdk.response.register.RegisterResponse
import registration.RegisterMapper
import app.model.UserInfo
import model.ResourceResult
import model.SsoConfig
import io.reactivex.Observable
import consent.ConsentForms

class RegistrationRepository(
    private val ssoConfig: SsoConfig
) {
    fun register(
        sott: String,
        consentForms: ConsentForms,
        registrationObject: RegistrationObject,
        errorMapper: ErrorMapper,
        registerMapper: RegisterMapper<RegistrationObject>
    ): Observable<ResourceResult<UserInfo>> {
        // The body has this shape: firstname, lastname, password, an Email array, a Consents
        // object with Events and Data arrays, and a CustomFields object.
        val requestBody = JsonObject().also { body ->

            val emailList = JsonArray().also { emailField ->
                JsonObject().also {
                    it.addProperty("Type", "Primary")
                    it.addProperty("Value", registrationObject.email)
                    emailField.add(it)
                }
            }

            body.addProperty("firstname", registrationObject.firstname)
            body.addProperty("lastname", registrationObject.lastname)
            body.addProperty("password", registrationObject.password)
            body.add("Email", emailList)

            val eventsArray = JsonArray()
            // Each consent event adds one Events entry carrying its name and custom flag. With no
            // events, the Events array is sent empty.
            consentForms.events.forEach { event ->
                val element = JsonObject()
                element.addProperty("Event", event.name)
                element.addProperty("IsCustom", event.isCustom)
                eventsArray.add(element)
            }

            val dataArray = JsonArray()
            // Every listed consent option id is sent as accepted, with IsAccepted as the string
            // "true" rather than a JSON boolean.
            consentForms.consentOptionIds.forEach { consentOptionId ->
                val data = JsonObject()
                data.addProperty("ConsentOptionId", consentOptionId)
                data.addProperty("IsAccepted", "true")
                dataArray.add(data)
            }

            val consents = JsonObject().also {
                it.add("Events", eventsArray)
                it.add("Data", dataArray)
            }

            val customFields = JsonObject().also {
                it.addProperty("CustomRegistrationSource", "android://${ssoConfig.getPackageName()}")
            }

            body.add("Consents", consents)
            body.add("CustomFields", customFields)
        }

        return Observable.create { emitter ->
            AuthenticationAPI().register(
                QueryParams(),
                sott,
                requestBody,
                object : AsyncHandler<RegisterResponse> {
                    override fun onSuccess(data: RegisterResponse) {
                        emitter.onNext(ResourceResult.success(registerMapper.map(registrationObject)))
                    }

                    override fun onFailure(error: Throwable, errorcode: String) {
                        emitter.onNext(
                            ResourceResult.error(errorMapper.map(error))
                        )
                    }
                }
            )
        }
    }
}
