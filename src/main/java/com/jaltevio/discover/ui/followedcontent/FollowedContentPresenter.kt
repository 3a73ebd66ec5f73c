/*
 * Runs one MVIKotlin store whose executor turns each view event into a complete ViewState. The
 * reducer simply takes each dispatched state as the new one. Changes to what is followed go
 * through update, which writes to the topic repository on the io dispatcher and then reloads the
 * followed list, so after a successful change the screen shows the list as read back. The store is
 * created lazily, bound to the view for each view lifecycle and ended by dispose.
 */
package com.jaltevio.discover.ui.followedcontent

import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.mvikotlin.core.binder.BinderLifecycleMode
import com.arkivanov.mvikotlin.core.store.Reducer
import com.arkivanov.mvikotlin.core.store.SimpleBootstrapper
import com.arkivanov.mvikotlin.core.store.Store
import com.arkivanov.mvikotlin.core.store.StoreFactory
import com.arkivanov.mvikotlin.extensions.coroutines.CoroutineExecutor
import com.arkivanov.mvikotlin.extensions.coroutines.bind
import com.arkivanov.mvikotlin.extensions.coroutines.events
import com.arkivanov.mvikotlin.extensions.coroutines.labels
import com.arkivanov.mvikotlin.extensions.coroutines.states
import com.jaltevio.discover.ui.followedcontent.FollowedContentModel.SideEffect
import com.jaltevio.discover.ui.followedcontent.FollowedContentModel.ViewState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import model.FollowedItem
import repository.TopicRepository

/**
 * Lists the followed topics (tags and authors too) of the topic repository, one store for the
 * fragment's lifetime: edit mode and its selection, unfollowing the selected items and following
 * them again on undo.
 */
internal class FollowedContentPresenter(
    private val storeFactory: StoreFactory,
    private val topicRepository: TopicRepository,
    private val mainContext: CoroutineDispatcher,
    private val ioContext: CoroutineDispatcher
) {
    /**
     * It is kept as a Lazy so dispose can check isInitialized instead of building a store just to
     * dispose it.
     */
    private val storeLazy = lazy {
        object : FollowedContentModel, Store<FollowedContentEvent, ViewState, SideEffect> by storeFactory.create(
            name = "FollowedContentStore",
            initialState = ViewState.Loading,
            bootstrapper = SimpleBootstrapper(Unit),
            executorFactory = { Executor() },
            reducer = Reducer<ViewState, ViewState> { it }
        ) {}
    }
    private val store by storeLazy

    /** Binds the store to [view] for as long as the view's [lifecycle] is created. */
    fun onViewCreated(view: FollowedContentFragment, lifecycle: Lifecycle) {
        // CREATE_DESTROY binds when the lifecycle is created and unbinds when it is destroyed.
        // States, labels and events therefore flow only while the view exists, while the store
        // itself lives on.
        bind(lifecycle, BinderLifecycleMode.CREATE_DESTROY, mainContext) {
            store.states bindTo view
            store.labels bindTo { view.handleSideEffect(it) }
            view.events bindTo store
        }
    }

    fun dispose() {
        if (storeLazy.isInitialized()) store.dispose()
    }

    private inner class Executor :
        CoroutineExecutor<FollowedContentEvent, Unit, ViewState, ViewState, SideEffect>(mainContext) {

        /**
         * The bootstrap Unit action loads the list with nothing to change and editing off.
         */
        override fun executeAction(action: Unit) = update(emptyList(), true, false)

        override fun executeIntent(intent: FollowedContentEvent) {
            // Toggling edit mode clears every selection. A long click selects the item and enters
            // edit mode, and a tap flips the item. Delete unfollows only the selected items and
            // reloads with editing off. Undo follows them again and keeps the current editable
            // flag, or false if the state holds no items. For example, with A selected among A, B
            // and C, delete unfollows A, shows the reloaded list and publishes an undo snackbar
            // for [A].
            when (intent) {
                is FollowedContentEvent.ToggleEditMode ->
                    dispatch(ViewState.Items(intent.items.map { it.copy(isSelected = false) }, intent.editMode))
                is FollowedContentEvent.LongClick -> dispatch(ViewState.Items(select(intent.items, intent.item) { true }, true))
                is FollowedContentEvent.ToggleItem -> dispatch(ViewState.Items(select(intent.items, intent.item) { !it }, true))
                is FollowedContentEvent.OpenItem -> publish(SideEffect.OpenItem(intent.item))
                is FollowedContentEvent.DeleteItems -> intent.items.filter { it.isSelected }.let { deleted ->
                    update(deleted, false, false, SideEffect.UndoSnackBar(deleted))
                }
                is FollowedContentEvent.UndoDelete ->
                    update(intent.items, true, (state() as? ViewState.Items)?.editable ?: false)
            }
        }

        /**
         * Items are matched by id, so the event's item need not be the same instance as the one in
         * the list. selected maps the old flag to the new one: always true for a long click, the
         * negation for a toggle.
         */
        private fun select(items: List<FollowedItem>, item: FollowedItem, selected: (Boolean) -> Boolean) =
            items.map { if (it.id == item.id) it.copy(isSelected = selected(it.isSelected)) else it }

        /** Follows or unfollows [changed], then lists what is followed; [effect] follows a success. */
        private fun update(changed: List<FollowedItem>, followed: Boolean, editable: Boolean, effect: SideEffect? = null) {
            // This runs in the executor's scope on the main dispatcher. Only the repository work
            // moves to io, so dispatch and publish happen on main.
            scope.launch {
                runCatching {
                    withContext(ioContext) {
                        // Each change is awaited before the next, and the list is read after all
                        // of them. Any failure stops the remaining changes and shows Error.
                        changed.forEach { topicRepository.setTopicSelected(it.id, followed).await() }
                        // The topic key becomes the item id, which setTopicSelected receives back
                        // on the next change.
                        topicRepository.getSelectedTopics().map { FollowedItem(it.key, it.name, it.groupKey) }
                    }
                }.onSuccess {
                    dispatch(ViewState.Items(it, editable))
                    // The side effect is published after the new list is dispatched, and never on
                    // failure.
                    effect?.let(::publish)
                }.onFailure { dispatch(ViewState.Error(it)) }
            }
        }
    }
}
