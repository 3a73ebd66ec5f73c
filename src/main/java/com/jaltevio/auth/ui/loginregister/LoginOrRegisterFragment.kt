/*
 * Wires the login or register layout to a store that is built fresh from the application graph
 * each time the view is created. Clicks, back presses and the results posted by the email login
 * and registration screens become intents. The store's state is collected for the view's lifetime
 * to rebuild the provider buttons, show the error and close once a login has started. Listeners
 * and the collector are tied to the view lifecycle owner, and the store is disposed with the view.
 */
package com.jaltevio.auth.ui.loginregister

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.auth.IdRes
import app.auth.LayoutRes
import com.arkivanov.mvikotlin.extensions.coroutines.states
import com.jaltevio.auth.ui.loginemail.LoginEmailFragment
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterStore.Intent
import com.jaltevio.main.App
import kotlinx.coroutines.launch

/**
 * The login or register screen: social providers, the email sign-in, the registration, back and
 * close. The registration screen hands its address back as the fragment result [REGISTERED] ("email").
 */
internal class LoginOrRegisterFragment : Fragment(LayoutRes.fragment_login_or_register) {
    private lateinit var store: LoginOrRegisterStore

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as App
        // The auth navigation must hold an origin before this screen opens, or the !! throws. It
        // is read once here and reused by every social intent below.
        val origin = app.authNavigation.origin!!
        // A new store is made for each view, so each onDestroyView disposes only its own.
        store = app.loginOrRegisterStoreFactory().create()
        view.findViewById<Toolbar>(IdRes.toolbar).setNavigationOnClickListener { store.accept(Intent.Close) }
        view.findViewById<View>(IdRes.btnSignIn).setOnClickListener { store.accept(Intent.NavigateToSocialLogin(origin)) }
        view.findViewById<View>(IdRes.btnEmailRegistration).setOnClickListener { app.navigation.registerEmail() }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { store.accept(Intent.NavigateBack) }
        parentFragmentManager.setFragmentResultListener(LoginEmailFragment.RESULT, viewLifecycleOwner) { _, _ ->
            store.accept(Intent.EmailLoginResult)
        }
        // The registration screen puts the address under "email". A result without that key throws
        // here.
        parentFragmentManager.setFragmentResultListener(REGISTERED, viewLifecycleOwner) { _, result ->
            store.accept(Intent.EmailRegisterResult(result.getString("email")!!))
        }
        store.accept(Intent.ObserveSocialLogin(origin, app.loginCredentials))
        val social = view.findViewById<LinearLayout>(IdRes.llSocial)
        viewLifecycleOwner.lifecycleScope.launch {
            store.states.collect { state ->
                social.removeAllViews()
                state.providers?.forEach { provider ->
                    social.addView(Button(requireContext()).apply {
                        text = provider.name
                        setOnClickListener { store.accept(Intent.StartSocialLogin(provider, app.loginCredentials)) }
                    })
                }
                view.findViewById<TextView>(IdRes.tvNote).text = state.error?.message
                // The reducer never resets isLoginStarted, so every state emitted after the start
                // sends Close again.
                if (state.isLoginStarted) store.accept(Intent.Close)
            }
        }
    }

    override fun onDestroyView() {
        store.dispose()
        super.onDestroyView()
    }

    companion object {
        const val REGISTERED = "register_email"
    }
}
