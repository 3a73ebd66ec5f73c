/*
 * Shows the my account screen. onViewCreated ties each view to an Action sent through a
 * BaseMviView relay, then hands the fragment and its view lifecycle to MyAccountViewModel. render
 * redraws every view from a State, and handleLabel carries out a Label by opening a link, showing
 * a dialog or popping the back stack. show adds the screen under TAG, the name that Close later
 * pops back to.
 */
package com.jaltevio.myaccount.ui.myaccount

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toolbar
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.arkivanov.essenty.lifecycle.essentyLifecycle
import com.arkivanov.mvikotlin.core.rx.Observer
import com.arkivanov.mvikotlin.core.view.BaseMviView
import com.arkivanov.mvikotlin.core.view.MviView
import com.jaltevio.main.App
import com.jaltevio.main.R
import com.jaltevio.myaccount.ui.myaccount.MyAccountStore.Label

/**
 * The my account screen: renders the store's state, sends each click as an [Action] and acts on
 * the labels. Opened over the activity's content by [show].
 */
class MyAccountFragment : Fragment(R.layout.fragment_my_account), MviView<MyAccountStore.State, Action> {
    /**
     * The factory builds the view model from App's myAccountViewModel(), and viewModels() keeps it
     * for the fragment's lifetime, so it survives a rebuilt view.
     */
    private val viewModel by viewModels<MyAccountViewModel> {
        viewModelFactory { initializer { (requireActivity().application as App).myAccountViewModel() } }
    }
    /**
     * Serves only as the event relay: dispatch reaches the observers that events() registered,
     * while rendering happens in this fragment's own render.
     */
    private val actions = BaseMviView<MyAccountStore.State, Action>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mapOf(
            R.id.btnRetry to Action.Retry, R.id.btnLogin to Action.Login, R.id.btnRefresh to Action.Refresh,
            R.id.btnLogout to Action.Logout, R.id.btnDelete to Action.DeleteAccount, R.id.swDevMode to Action.ToggleDevMode,
            R.id.btnTerms to Action.OpenTerms, R.id.btnPrivacy to Action.OpenPrivacy, R.id.btnSupport to Action.OpenSupport,
            R.id.btnLicenses to Action.OpenLicenses, R.id.btnAbout to Action.ShowAbout, R.id.tvVersion to Action.ClickVersion
        ).forEach { (id, action) -> view.findViewById<View>(id).setOnClickListener { actions.dispatch(action) } }
        // A Switch has already toggled when its click listener runs, so isChecked is the new value
        // the user chose.
        view.findViewById<Switch>(R.id.swNotifications).setOnClickListener {
            actions.dispatch(Action.SetNotificationsEnabled((it as Switch).isChecked))
        }
        view.findViewById<View>(R.id.btnEndPoint).setOnClickListener {
            // The end point is sent as typed; the executor stores it and turns dev mode on.
            actions.dispatch(Action.SetDevModeEnabled(view.findViewById<EditText>(R.id.etEndPoint).text.toString()))
        }
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { actions.dispatch(Action.Close) }
        // Bound to the view lifecycle, the callback is removed with the view, and while it lives
        // it takes back presses from the activity.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { actions.dispatch(Action.Back) }
        // Comes last, so every listener exists before the view model starts sending state.
        viewModel.onViewCreated(this, viewLifecycleOwner.essentyLifecycle())
    }

    override fun events(observer: Observer<Action>) = actions.events(observer)

    override fun render(model: MyAccountStore.State) {
        val view = requireView()
        val user = model.userState
        // Unverified users count as signed in, so they get refresh, logout and delete; NotLogged
        // and Deleted get the login button.
        val signedIn = user is UserState.Logged || user is UserState.Unverified
        view.findViewById<TextView>(R.id.tvUser).text = when (user) {
            is UserState.Logged -> getString(R.string.my_account_logged, user.userInfo.nickname.ifEmpty { user.userInfo.firstName }, user.userInfo.email)
            is UserState.Unverified -> getString(R.string.my_account_unverified, user.userInfo.email)
            is UserState.NotLogged -> getString(R.string.my_account_not_logged)
            is UserState.Deleted -> getString(R.string.my_account_deleted)
        }
        // A null error clears the text and hides the retry button.
        view.findViewById<TextView>(R.id.tvError).text = model.error?.message
        view.findViewById<View>(R.id.btnRetry).visibility = if (model.error != null) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.btnLogin).visibility = if (signedIn) View.GONE else View.VISIBLE
        listOf(R.id.btnRefresh, R.id.btnLogout, R.id.btnDelete).forEach {
            view.findViewById<View>(it).visibility = if (signedIn) View.VISIBLE else View.GONE
        }
        view.findViewById<Switch>(R.id.swNotifications).isChecked = model.screenState.isNotificationEnabled
        // Render sets the dev mode switch from state, so the switch always shows the mode the
        // executor stored after ToggleDevMode flips it.
        view.findViewById<Switch>(R.id.swDevMode).isChecked = model.screenState.isDevModeEnabled
        view.findViewById<View>(R.id.llDevMode).visibility = if (model.screenState.isDevModeEnabled) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.tvVersion).text = getString(R.string.my_account_version, model.screenState.appInfo.version)
    }

    fun handleLabel(label: Label) {
        val flavorConfig = (requireActivity().application as App).flavorConfig
        when (label) {
            Label.OpenTerms -> open(flavorConfig.termsUrl)
            Label.OpenPrivacy -> open(flavorConfig.privacyUrl)
            Label.OpenSupport -> open(flavorConfig.supportUrl)
            Label.OpenLicenses -> open(flavorConfig.licensesUrl)
            is Label.ShowAbout -> AlertDialog.Builder(requireContext()).setTitle(label.appInfo.appName)
                .setMessage(getString(R.string.my_account_version, label.appInfo.version)).show()
            // Only the positive button sends ConfirmDelete, which the executor runs as the account
            // deletion; cancel just closes the dialog.
            Label.AskDeleteConfirmation -> AlertDialog.Builder(requireContext()).setTitle(R.string.my_account_delete)
                .setMessage(R.string.my_account_delete_confirm)
                .setPositiveButton(R.string.my_account_delete) { _, _ -> actions.dispatch(Action.ConfirmDelete) }
                .setNegativeButton(android.R.string.cancel, null).show()
            // Pops only the top entry, e.g. a screen added above this one.
            Label.Back -> parentFragmentManager.popBackStack()
            // Pops every entry down to and including the one named TAG, which removes this screen
            // and anything stacked on it.
            Label.Close -> parentFragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    companion object {
        // Used both as the fragment tag and as the back stack entry name.
        const val TAG = "my_account"

        /** Opens the screen over the activity's content, on its back stack. */
        fun show(fragmentManager: FragmentManager) = fragmentManager.beginTransaction()
            .add(android.R.id.content, MyAccountFragment(), TAG).addToBackStack(TAG).commit()
    }
}
