/*
 * Fills the address field from its arguments. On each reset click it asks the app's sign-in
 * repository to mail a reset link to the field's current text. The callback then shows the sent
 * message with that address, or the error's message on failure.
 */
package com.jaltevio.auth.ui.forgotpassword

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.auth.IdRes
import app.auth.LayoutRes
import com.jaltevio.main.App
import resources.R

/** The forgot password screen: has a password reset link mailed to the address it shows. */
internal class ForgotPasswordFragment : Fragment(LayoutRes.fragment_forgot_password) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val email = view.findViewById<EditText>(IdRes.evEmail)
        val note = view.findViewById<TextView>(IdRes.tvNote)
        email.setText(requireArguments().getString(EMAIL))
        view.findViewById<View>(IdRes.btnReset).setOnClickListener {
            // Read at click time, so an edited address is the one sent and the one named in the
            // message.
            val address = email.text.toString()
            (requireActivity().application as App).ssoRepository.forgotPassword(address) { result ->
                note.text = if (result.isSuccess) getString(R.string.sso_forgot_password_sent, address) else result.error?.message
            }
        }
    }

    companion object {
        private const val EMAIL = "email"

        fun newInstance(email: String) = ForgotPasswordFragment().apply { arguments = bundleOf(EMAIL to email) }
    }
}
