/*
 * Sends the typed username to its view model and renders the view model's UI state. Loading puts a
 * message in the title, success dismisses the dialog, and failure restores the title and shows an
 * error. The view model is built from the application graph through a view model factory, so it
 * outlives configuration changes. The state is collected once per view lifecycle.
 */
package com.jaltevio.auth.ui.username

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.auth.IdRes
import app.auth.LayoutRes
import com.jaltevio.main.App
import kotlinx.coroutines.launch
import resources.R

/** Asks for a username and saves it; closes once the profile holds it. */
internal class UsernameDialog : DialogFragment(LayoutRes.jaltevio_sso_username_dialog) {
    private val viewModel by viewModels<UsernameViewModel> {
        viewModelFactory { initializer { (requireActivity().application as App).usernameViewModel() } }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val input = view.findViewById<EditText>(IdRes.jaltevio_input_text)
        val title = view.findViewById<TextView>(IdRes.sso_username_dialog_title)
        val error = view.findViewById<TextView>(IdRes.sso_username_dialog_error)
        view.findViewById<View>(IdRes.sso_username_save_button).setOnClickListener {
            // This clears the previous failure's message before the next attempt.
            error.text = null
            viewModel.updateNickname(input.text.toString())
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.getUiState().collect { state ->
                when (state) {
                    is UsernameViewModel.UiState.Loading -> title.setText(state.loadingMessage)
                    is UsernameViewModel.UiState.Result.Success -> dismiss()
                    is UsernameViewModel.UiState.Result.Failure -> {
                        title.setText(R.string.sso_username_title)
                        // Falls back to the generic failure string when the result carries no
                        // message.
                        error.text = state.ssoResult.error?.message ?: getString(R.string.sso_username_failed)
                    }
                    // Idle leaves the screen as it is.
                    UsernameViewModel.UiState.Idle -> {}
                }
            }
        }
    }
}
