package de.galdaren.ixdaren.inbox

import actionmode.ActionModeHelper
import actionmode.ActionModeHost
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.base.IxdarenListFragment
import de.ixdaren.myrbox.R
import dialogs.ActionNotAllowedDialog
import filter.FilterItem
import androidx.appcompat.view.ActionMode
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import model.Message
import helpers.Disposables
import navigation.Navigator
import helpers.SnackbarHelper
import ui.UnreadBadge
import viewmodel.InboxViewModel
import app.util2.ViewUtils

class InboxFragment : IxdarenListFragment(), ActionModeHost {

    private lateinit var viewModel: InboxViewModel
    private var started = false
    private var listAdapter: RecyclerView.Adapter<*>? = null
    private var actionMode: ActionMode? = null


    /**
     * This gives 0 when the adapter is not an InboxListAdapter.
     */
    override val selectedItemCount: Int
        get() {
            var count = 0
            if (adapter is InboxListAdapter) {
                count = (adapter as InboxListAdapter).selectedCount()
            }
            return count
        }

    override val menuResId: Int
        get() = R.menu.menu_inbox_list_actionmode

    override val adapter: RecyclerView.Adapter<*>?
        get() {
            // The adapter is created once and then reused. Every InboxListAdapter check in this
            // class sees that same instance, so those checks hold whenever the adapter exists.
            if (listAdapter == null) {
                listAdapter = InboxListAdapter()
            }
            return listAdapter
        }

    override val filterItems: List<FilterItem>
        get() = emptyList()

    override val emptyIconRes: Int?
        get() = R.drawable.ic_vector_empty_inbox

    override val emptyTextRes: Int
        get() = R.string.EmptyInbox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance()
            .getAppComponent().inject(this)
        setHasOptionsMenu(true)
    }

    override fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(InboxViewModel::class.java)
        viewModel.getMessages()?.observe(this, Observer { setMessages(it!!) })
    }

    override fun refreshData() = loadMessages()

    private fun loadMessages() {
        Disposables.add(ixdarenClient.unreadMessageCount()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ count -> UnreadBadge.setCount(count!!, false) }, { it.printStackTrace() }))
        // An empty result calls showDefaultState here. A non-empty result reaches it through the
        // observer in setMessages. A failure calls it too, so every outcome of the fetch ends in
        // showDefaultState.
        Disposables.add(ixdarenClient.fetchMessages().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ messages ->
            viewModel.setMessages(messages)
            if (messages.isEmpty()) {
                showDefaultState()
            }
        }, { throwable -> showDefaultState() }))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val result = super.onCreateView(inflater, container, savedInstanceState)
        Navigator.setTitle(resources.getString(R.string.MenuInbox))
        Navigator.setOnSelectClickListener { startSelectMode() }
        Navigator.setOnSelectionChangedListener { selected -> updateSelectionTitle(selected) }
        Navigator.setOnRefreshListener {
            if (isAdded) {
                loadMessages()
            }
        }
        return result
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_inbox_list, menu)
        val sel = menu.findItem(R.id.menu_select)
        // Select is shown only if the list has items when the menu is built. Later changes to the
        // list do not update it here.
        if (sel != null && adapter != null) {
            sel.isVisible = adapter!!.itemCount > 0
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_select -> {
                startSelectMode()
                return true
            }
            R.id.menu_action_mode_select_all -> {
                if (adapter is InboxListAdapter) {
                    (adapter as InboxListAdapter).selectAll()
                }
                return true
            }
            R.id.menu_action_mode_delete -> {
                // A null activity skips the permission check and the action goes ahead. The else
                // branch only runs with an activity present, which the !! below relies on.
                if (activity == null || ixdarenClient.isActionAllowed(activity)) {
                    deleteSelectedMessages()
                    // The selected IDs are read in deleteSelectedMessages before finishActionMode
                    // runs. Ending action mode turns selection off in the adapter, so swapping
                    // these two calls would lose the selection.
                    finishActionMode()
                } else {
                    ActionNotAllowedDialog(activity!!).show()
                }
                return true
            }
            R.id.menu_action_mode_mark_as_read -> {
                if (activity == null || ixdarenClient.isActionAllowed(activity)) {
                    markSelectedAsRead()
                    finishActionMode()
                } else {
                    ActionNotAllowedDialog(activity!!).show()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        finishActionMode()
    }

    private fun deleteSelectedMessages() {
        // With no selection nothing happens, and the progress view stays hidden.
        if (adapter is InboxListAdapter && (adapter as InboxListAdapter).selectedCount() > 0) {
            ViewUtils.setVisible(progressView, true)
            val jobs = ArrayList<Single<String>>()
            for (id in (adapter as InboxListAdapter).selectedIds()) {
                jobs.add(ixdarenClient.deleteMessage(id))
            }
            // Each ID the combined stream emits updates the view model at once. The error path and
            // the completion path both reload messages and refresh the navigator, so the list is
            // rebuilt from the server either way.
            Disposables.add(Single.merge(
                jobs).observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe(
                    { messageId -> viewModel.removeMessage(messageId) },
                    { throwable ->
                        SnackbarHelper.show(R.string.ErrorOccurred)
                        loadMessages()
                        Navigator.refresh()
                    },
                    {
                        loadMessages()
                        Navigator.refresh()
                    }))
        }
    }

    private fun markSelectedAsRead() {
        if (adapter is InboxListAdapter && (adapter as InboxListAdapter).selectedCount() > 0) {
            ViewUtils.setVisible(progressView, true)
            val jobs = ArrayList<Single<String>>()
            for (id in (adapter as InboxListAdapter).selectedIds()) {
                jobs.add(ixdarenClient.markMessageAsRead(id))
            }
            Disposables.add(Single.merge(
                jobs).observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe(
                    { messageId -> viewModel.markAsRead(messageId) },
                    { throwable ->
                        SnackbarHelper.show(R.string.ErrorOccurred)
                        loadMessages()
                        Navigator.refresh()
                    },
                    {
                        loadMessages()
                        Navigator.refresh()
                    }))
        }
    }

    fun startSelectMode() {
        actionMode = ActionModeHelper.start(this)
    }

    fun finishActionMode() {
        // This is a no-op unless action mode has started and a mode object is still held. Calling
        // it twice is therefore harmless.
        if (started && adapter != null && actionMode != null) {
            actionMode!!.finish()
            actionMode = null
        }
    }

    fun updateSelectionTitle(selected: Int) {
        if (started && actionMode != null) {
            val title = resources.getString(R.string.Selected)
            // The resource is used as a format string with the count. For example, with 3 items
            // selected, its placeholder becomes 3.
            actionMode!!.title = String.format(title, selected)
        }
    }

    override fun onLifecycleStateChanged(state: ActionModeHelper.State) {
        // Only STARTED counts as started. The adapter's selection mode follows this flag both on
        // and off.
        started = state == ActionModeHelper.State.STARTED
        if (adapter is InboxListAdapter) {

            (adapter as InboxListAdapter).setSelectionEnabled(started)
        }
    }

    private fun setMessages(messages: List<Message>) {
        if (adapter != null && adapter is InboxListAdapter) {
            (adapter as InboxListAdapter).setMessages(messages)
        }
        // An empty list is left to loadMessages, which handles that case.
        if (!messages.isEmpty()) {
            showDefaultState()
        }
    }

    companion object {

        fun createFragment(): InboxFragment {
            return InboxFragment()
        }
    }
}
