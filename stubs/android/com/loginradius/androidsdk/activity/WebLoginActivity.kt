/*
 * Stand-in for the LoginRadius Android SDK's social sign-in dialog (see helper/LoginRadiusSDK.kt):
 * a plain screen for one provider. The provider's account on this machine is the file
 * loginradius-providers/<provider> in the app's files, its profile as {"email", "firstName",
 * "lastName"}. Signing in signs in the service's account for that email (made on its first
 * sign-in) and answers with the result code 200, the extra "status" 2 and the token pair as the
 * extras "accesstoken" and "refreshtoken"; Cancel answers no tokens.
 */
package com.loginradius.androidsdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loginradius.androidsdk.api.AuthenticationAPI
import com.loginradius.androidsdk.handler.AsyncHandler
import com.loginradius.androidsdk.response.LoginResponse
import java.io.File

class WebLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = intent.getStringExtra(PROVIDER).orEmpty()
        val file = File(filesDir, "loginradius-providers/$provider")
        val profile = if (file.exists()) JsonParser.parseString(file.readText()).asJsonObject else null
        val note = TextView(this).apply {
            text = profile?.let { "Sign in with $provider as ${it["email"].asString}" } ?: "No $provider account on this device"
        }
        val signIn = Button(this).apply {
            text = "Sign in"
            isEnabled = profile != null
            setOnClickListener { signIn(profile!!, note) }
        }
        val cancel = Button(this).apply {
            text = "Cancel"
            setOnClickListener { finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(note, signIn, cancel).forEach(::addView)
        })
    }

    private fun signIn(profile: JsonObject, note: TextView) =
        AuthenticationAPI().providerLogin(profile, object : AsyncHandler<LoginResponse> {
            override fun onSuccess(data: LoginResponse) {
                setResult(200, Intent().putExtra("status", 2).putExtra("accesstoken", data.accessToken).putExtra("refreshtoken", data.refreshToken))
                finish()
            }

            override fun onFailure(error: Throwable, errorcode: String) {
                note.text = error.message
            }
        })

    companion object {
        const val PROVIDER = "provider"
    }
}
