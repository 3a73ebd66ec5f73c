/*
 * Shows followed items in a list and turns user input into presenter events in a one-way loop.
 * Adapter clicks and delete-button clicks become FollowedContentAction values, which handleAction
 * maps to FollowedContentEvent values pushed through eventRelay. The presenter bound in
 * onViewCreated observes events() and renders a ViewState back. showItems then feeds that state to
 * the adapter, the empty-state views and the owning screen's callback. Presenter side effects
 * arrive through handleSideEffect to navigate or to offer an undo.
 */
package com.jaltevio.discover.ui.followedcontent

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.arkivanov.essenty.lifecycle.essentyLifecycle
import com.arkivanov.mvikotlin.core.rx.Disposable
import com.arkivanov.mvikotlin.core.rx.Observer
import com.arkivanov.mvikotlin.core.rx.internal.PublishSubject
import com.arkivanov.mvikotlin.core.rx.internal.Subject
import com.arkivanov.mvikotlin.core.utils.internal.InternalMviKotlinApi
import com.arkivanov.mvikotlin.core.view.ViewEvents
import com.arkivanov.mvikotlin.core.view.ViewRenderer
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.snackbar.Snackbar
import com.jaltevio.discover.app.ui.clicks
import com.jaltevio.discover.databinding.FragmentFollowedItemBinding
import config.DeviceConfig
import discover.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.FollowedItem
import routing.Navigation
import timber.log.Timber
import recycler.FollowedContentAdapter
import app.resources.ColorIds
import util.isUnavailable
import util.viewBinding

/**
 * Base fragment listing followed items, with an edit mode for deleting them
 */
@OptIn(InternalMviKotlinApi::class)
internal abstract class FollowedContentFragment : Fragment(R.layout.fragment_followed_item), ViewRenderer<Any>,
    ViewEvents<FollowedContentEvent> {

    abstract val presenter: FollowedContentPresenter

    /**
     * Read-only view of editMode for the owning screen; it reflects either the last local toggle
     * or the last rendered Items state, whichever came later.
     */
    val isEditMode: Boolean
        get() = editMode

    /**
     * Both must be set before onViewCreated runs, because setupRecyclerView reads deviceConfig
     * there and openItem reads navigation; reading either before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navigation: Navigation
    lateinit var deviceConfig: DeviceConfig

    abstract fun showEmptyAnimation(animation: LottieAnimationView)

    abstract val emptyStateText: String

    abstract val emptyStateMessageRes: Int

    private val binding by viewBinding(this, FragmentFollowedItemBinding::bind)
    private var editMode: Boolean = false
    /**
     * Optional; while it is null, edit mode and empty state changes are simply not reported.
     */
    private var callback: FollowedContentCallback? = null
    /**
     * Shared with the adapter, and the undo snackbar also emits into it; with no replay, an action
     * emitted while nothing collects is dropped.
     */
    private val actions = MutableSharedFlow<FollowedContentAction>()
    /**
     * Created with the fragment rather than with the view, so the same adapter is reattached to
     * each new RecyclerView.
     */
    private val adapter = FollowedContentAdapter(actions)
    /**
     * Subscribers get only events dispatched after they subscribe, so anything dispatched before
     * the presenter subscribes through events() is lost.
     */
    private val eventRelay: Subject<FollowedContentEvent> = PublishSubject()

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("#onViewCreated")
        // Binds the presenter to this view for the view's lifecycle before any listener is set up
        // to dispatch events.
        presenter.onViewCreated(this, viewLifecycleOwner.essentyLifecycle())
        setupButtonTint()
        setupRecyclerView()
        setupClickListeners()
    }

    override fun render(value: Any) {
        // Any value other than a ViewState fails this cast with ClassCastException.
        render(value as FollowedContentModel.ViewState)
    }

    override fun events(observer: Observer<FollowedContentEvent>): Disposable = eventRelay.subscribe(observer)

    fun setCallback(callback: FollowedContentCallback) {
        this.callback = callback
    }

    /**
     * Flips the flag locally and sends the adapter's current items so the presenter can build the
     * new state; the next rendered Items state overwrites editMode with its editable flag.
     */
    fun toggleEditMode() {
        Timber.d("onEditModeClicked")
        editMode = !editMode
        dispatch(FollowedContentEvent.ToggleEditMode(adapter.items, editMode))
    }

    fun dispatch(event: FollowedContentEvent) {
        eventRelay.onNext(event)
    }

    open fun render(model: FollowedContentModel.ViewState) {
        when (model) {
            // Loading changes nothing, so the previous list stays on screen; Error is only logged.
            FollowedContentModel.ViewState.Loading -> Unit
            is FollowedContentModel.ViewState.Items -> showItems(model.items, model.editable)
            is FollowedContentModel.ViewState.Error -> Timber.d(model.error)
        }
    }

    fun handleSideEffect(sideEffect: FollowedContentModel.SideEffect) {
        when (sideEffect) {
            is FollowedContentModel.SideEffect.OpenItem -> openItem(sideEffect.item)
            is FollowedContentModel.SideEffect.UndoSnackBar -> showUndoSnackBar(sideEffect.items)
        }
    }

    private fun showItems(
        items: List<FollowedItem>,
        editMode: Boolean
    ) {
        submitItems(items, editMode)
        // Edit mode is taken from the rendered state, not the local toggle, and is pushed to the
        // callback and the delete button together.
        updateEmptyState(editMode, items.isEmpty())
        if (items.isEmpty()) {
            binding.followedEmptyText.visibility = View.VISIBLE
            binding.followedEmptyText.text = resources.getString(emptyStateMessageRes)
            binding.followedEmptyAnimation.visibility = View.VISIBLE
            showEmptyAnimation(binding.followedEmptyAnimation)
        } else {
            binding.followedEmptyText.visibility = View.GONE
            binding.followedEmptyAnimation.visibility = View.GONE
        }
    }

    private fun submitItems(items: List<FollowedItem>, editMode: Boolean) {
        adapter.submit(items, editMode)
    }

    private fun updateEmptyState(editMode: Boolean, isEmpty: Boolean) {
        this.editMode = editMode
        callback?.setEditMode(editMode)
        callback?.setEmpty(isEmpty)
        setDeleteButtonVisible(editMode)
    }

    private fun setDeleteButtonVisible(editMode: Boolean) {
        binding.followedContentDeleteButton.visibility = if (editMode) View.VISIBLE else View.GONE
    }

    /**
     * Each click becomes a DeleteItems carrying the adapter's items as read at the moment of the
     * click, not when the flow was built.
     */
    private fun getDeleteButtonClicks() =
        binding.followedContentDeleteButton.clicks()
            .map { FollowedContentAction.DeleteItems(adapter.items) }

    /**
     * Every action except DeleteItems and UndoClick also sends adapter.items, the list as
     * currently shown, alongside the item it concerns.
     */
    private fun handleAction(action: FollowedContentAction) =
        when (action) {
            is FollowedContentAction.LongClick ->
                dispatch(FollowedContentEvent.LongClick(adapter.items, action.item))
            is FollowedContentAction.DeleteItems -> dispatch(FollowedContentEvent.DeleteItems(action.items))
            is FollowedContentAction.ToggleItem -> dispatch(FollowedContentEvent.ToggleItem(adapter.items, action.item))
            is FollowedContentAction.OpenFollowedContent -> dispatch(FollowedContentEvent.OpenItem(adapter.items, action.item))
            is FollowedContentAction.UndoClick -> dispatch(FollowedContentEvent.UndoDelete(action.deletedItems))
        }

    private fun showUndoSnackBar(items: List<FollowedItem>) {
        // An empty list shows no snackbar, so there is nothing to undo.
        if (items.isNotEmpty()) {
            openUndoSnackBar(items)
        }
    }

    private fun openItem(item: FollowedItem) {
        // Returns before requireActivity, which throws when the fragment has no activity.
        if (isUnavailable(activity)) return
        navigation.navigate(requireActivity(), item.type, item.id)
    }

    private fun openUndoSnackBar(items: List<FollowedItem>) {
        Snackbar.make(requireView(), resources.getString(R.string.discover_followed_items_removed), Snackbar.LENGTH_LONG)
            .setAction(resources.getString(R.string.discover_followed_items_undo)) {
                // Uses the fragment's lifecycleScope rather than the view's, and captures items so
                // the undo sends back exactly the list this snackbar announced.
                lifecycleScope.launch { actions.emit(FollowedContentAction.UndoClick(items)) }
            }
            .show()
    }

    private fun setupRecyclerView() {
        val layoutManager: RecyclerView.LayoutManager
        // Tablets lay items out in Flexbox rows packed toward the start edge; other devices get a
        // plain vertical list.
        if (deviceConfig.isTablet()) {
            layoutManager = FlexboxLayoutManager(activity)
            layoutManager.apply {
                flexDirection = FlexDirection.ROW
                justifyContent = JustifyContent.FLEX_START
            }
        } else
            layoutManager = LinearLayoutManager(activity)

        binding.followedContentList.run {
            this.layoutManager = layoutManager
            this.adapter = this@FollowedContentFragment.adapter
        }
    }

    private fun setupButtonTint() {
        ImageViewCompat.setImageTintList(
            binding.followedContentDeleteButton,
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), ColorIds.colorOnPrimary))
        )
    }

    private fun setupClickListeners() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs in the view's lifecycleScope, so it ends with the view whose delete
            // button it holds, and a recreated view starts its own.
            withContext(Dispatchers.Main) {
                // Item actions and delete button clicks are handled as one stream
                flowOf(
                    adapter.itemActions(),
                    getDeleteButtonClicks()
                ).flattenMerge()
                    .collect {
                        // handleAction reads adapter.items and pushes into eventRelay on the main
                        // thread set by the withContext above.
                        handleAction(it)
                    }
            }
        }
    }
}
