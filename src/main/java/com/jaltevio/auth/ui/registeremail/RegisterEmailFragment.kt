/*
 * Registers an account when the register button is pressed. It reads the four registration fields
 * and calls the auth repository off the main thread. On success it saves the returned session,
 * posts the address back and navigates back; on failure it shows the error in the note. Everything
 * runs in the view lifecycle scope, so leaving the screen cancels a pending registration.
 */
package com.jaltevio.auth.ui.registeremail

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import app.auth.IdRes
import app.auth.LayoutRes
import com.jaltevio.auth.ui.loginregister.LoginOrRegisterFragment
import com.jaltevio.main.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import mapper.RegistrationObject
import model.ResourceResult

/**
 * The registration screen: registers what the user typed, keeps the new (not yet verified) user
 * as the session's user and hands the address back to the login or register screen.
 */
internal class RegisterEmailFragment : Fragment(LayoutRes.fragment_register_email) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as App
        val note = view.findViewById<TextView>(IdRes.tvNote)
        view.findViewById<View>(IdRes.btnRegister).setOnClickListener {
            // The values are taken in child order: email, password, first name, last name. Every
            // child must be an EditText and there must be at least four, or the cast or the
            // destructuring throws.
            val (email, password, firstname, lastname) = view.findViewById<ViewGroup>(IdRes.llRegistrationFields)
                .children.map { (it as EditText).text.toString() }.toList()
            viewLifecycleOwner.lifecycleScope.launch {
                // Any exception becomes an error result through the error mapper, including the
                // NoSuchElementException awaitFirst throws on an empty source. Both paths
                // therefore end in one ResourceResult.
                val result = runCatching {
                    withContext(Dispatchers.IO) {
                        app.authRepository.register(RegistrationObject(email, password, firstname, lastname)).awaitFirst()
                    }
                }.getOrElse { ResourceResult.error(app.errorMapper.map(it)) }
                if (result.isSuccess) {
                    // A success must carry data; the !! throws on null.
                    app.ssoRepository.saveSession(result.data!!)
                    // The result is set before navigating back, so the listener
                    // LoginOrRegisterFragment registers under REGISTERED receives it.
                    setFragmentResult(LoginOrRegisterFragment.REGISTERED, bundleOf("email" to email))
                    app.navigation.navigateBack()
                } else {
                    note.text = result.error?.message
                }
            }
        }
    }
}
