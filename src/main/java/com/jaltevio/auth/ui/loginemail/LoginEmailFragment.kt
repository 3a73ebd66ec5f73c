/*
 * Makes a new store for each view and disposes it in onDestroyView. Clicks become events, which
 * send maps to store intents. The store's states are collected in the view lifecycle's scope, so
 * collection ends with the view. After the collector starts, the email and redirect flag from the
 * arguments are sent as setup parameters. A Show state fills in the email and the redirect notice,
 * an Error state shows its message, and Hidden sets the result and goes back.
 */
package com.jaltevio.auth.ui.loginemail

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import app.auth.IdRes
import app.auth.LayoutRes
import com.arkivanov.mvikotlin.extensions.coroutines.states
import com.jaltevio.domain.model.auth.LoginParams
import com.jaltevio.main.App
import kotlinx.coroutines.launch

/** The email sign-in screen: sends what the user does as events and shows the store's state. */
internal class LoginEmailFragment : Fragment(LayoutRes.fragment_login_email) {
    private lateinit var store: LoginEmailStore

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as App
        store = app.loginEmailStoreFactory().createStore()
        val email = view.findViewById<EditText>(IdRes.evEmail)
        val password = view.findViewById<EditText>(IdRes.evPassword)
        view.findViewById<View>(IdRes.btnSignIn).setOnClickListener {
            // The !! throws if the auth navigation holds no origin when the button is clicked.
            send(LoginEmailEvent.LoginClicked(email.text.toString(), password.text.toString(), app.authNavigation.origin!!, app.loginCredentials))
        }
        view.findViewById<View>(IdRes.btnForgotPassword).setOnClickListener {
            send(LoginEmailEvent.ForgotPasswordClicked(email.text.toString()))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            store.states.collect { state ->
                when (state) {
                    is LoginEmailStore.State.Show -> {
                        email.setText(state.email)
                        view.findViewById<View>(IdRes.tvRedirectFromLinking).isVisible = state.shouldShowRedirect
                    }
                    is LoginEmailStore.State.Error -> view.findViewById<TextView>(IdRes.tvNote).text = state.ssoError.message
                    LoginEmailStore.State.Hidden -> {
                        // The bundle is empty, so listeners learn only that the result was set.
                        setFragmentResult(RESULT, Bundle())
                        app.navigation.navigateBack()
                    }
                    else -> {}
                }
            }
        }
        val args = requireArguments()
        // The password starts empty. A missing email argument throws at the !!, while a missing
        // redirect flag reads as false.
        send(LoginEmailEvent.SetupLoginParameters(LoginParams(args.getString(EMAIL)!!, "", args.getBoolean(REDIRECT))))
    }

    /**
     * The when has no else branch, so every event type must be mapped to an intent here.
     */
    private fun send(event: LoginEmailEvent) = store.accept(
        when (event) {
            is LoginEmailEvent.LoginClicked ->
                LoginEmailStore.Intent.LoginClicked(event.email, event.password, event.ssoEventOrigin, event.loginCredentials)
            is LoginEmailEvent.ForgotPasswordClicked -> LoginEmailStore.Intent.ForgotPasswordClicked(event.email)
            is LoginEmailEvent.SetupLoginParameters -> LoginEmailStore.Intent.SetupLoginParameters(event.loginParams)
        }
    )

    /**
     * Each view's store is disposed along with the view; the next onViewCreated makes a new one.
     */
    override fun onDestroyView() {
        store.dispose()
        super.onDestroyView()
    }

    companion object {
        /** The fragment result set when the user has signed in. */
        const val RESULT = "login_email"
        private const val EMAIL = "email"
        private const val REDIRECT = "redirect"

        fun newInstance(email: String, showRedirect: Boolean) =
            LoginEmailFragment().apply { arguments = bundleOf(EMAIL to email, REDIRECT to showRedirect) }
    }
}
