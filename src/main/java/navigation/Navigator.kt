/*
 * Relays navigation, title, action bar, refresh and selection requests from fragments to function
 * slots that an activity fills, with one slot per kind of request. Each setter replaces the
 * previous function, and a request made while its slot is empty does nothing. Most calls run the
 * listener on the caller's thread, but showFragment and setForwardNavigationButtonText post to the
 * main looper. Selected ids are kept in this singleton and are shared by every caller.
 */
package navigation

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.ncapdevi.fragnav.FragNavTransactionOptions

/**
 * Screen navigation, title and selection requests from fragments, handled by whichever activity set
 * the listeners.
 */
object Navigator {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A set, so each id counts once toward the reported selection size.
     */
    private val selectedIds = HashSet<String>()

    private var showFragmentListener: ((Fragment, FragNavTransactionOptions?) -> Unit)? = null
    private var showMainListener: (() -> Unit)? = null
    private var titleListener: ((String) -> Unit)? = null
    private var actionBarVisibleListener: ((Boolean) -> Unit)? = null
    private var navigateBackListener: ((Int, FragNavTransactionOptions?) -> Unit)? = null
    private var selectClickListener: (() -> Unit)? = null
    private var selectionChangedListener: ((Int) -> Unit)? = null
    private var refreshListener: (() -> Unit)? = null
    private var navigationTitleListener: ((String) -> Unit)? = null

    fun setShowFragmentListener(listener: (Fragment, FragNavTransactionOptions?) -> Unit) {
        showFragmentListener = listener
    }

    fun setShowMainListener(listener: () -> Unit) {
        showMainListener = listener
    }

    fun setTitleListener(listener: (String) -> Unit) {
        titleListener = listener
    }

    fun setActionBarVisibleListener(listener: (Boolean) -> Unit) {
        actionBarVisibleListener = listener
    }

    fun setNavigateBackListener(listener: (Int, FragNavTransactionOptions?) -> Unit) {
        navigateBackListener = listener
    }

    fun setOnSelectClickListener(listener: () -> Unit) {
        selectClickListener = listener
    }

    fun setOnSelectionChangedListener(listener: (Int) -> Unit) {
        selectionChangedListener = listener
    }

    fun setOnRefreshListener(listener: () -> Unit) {
        refreshListener = listener
    }

    /**
     * Despite its name, this fills a single slot and replaces any earlier function, like the other
     * setters.
     */
    fun observeNavigationTitle(listener: (String) -> Unit) {
        navigationTitleListener = listener
    }

    fun navigateTo(fragment: Fragment) {
        showFragmentListener?.invoke(fragment, null)
    }

    /**
     * Called from the JavaScript bridge thread, so the fragment is shown on the main looper.
     */
    fun showFragment(fragment: Fragment) {
        // Posting defers the navigation even on the main thread, so it runs after the current
        // message finishes.
        mainHandler.post { navigateTo(fragment) }
    }

    fun navigateToMain() {
        showMainListener?.invoke()
    }

    fun navigateBack(count: Int, options: FragNavTransactionOptions? = null) {
        navigateBackListener?.invoke(count, options)
    }

    fun setTitle(title: String?) {
        // A null title reaches the listener as an empty string.
        titleListener?.invoke(title ?: "")
    }

    fun setActionBarVisible(visible: Boolean) {
        actionBarVisibleListener?.invoke(visible)
    }

    fun refresh() {
        refreshListener?.invoke()
    }

    /**
     * Adds the id to the selection or removes it, then reports how many are selected.
     */
    fun toggleSelection(id: String) {
        // remove returns false when the id was absent, so one call both drops present ids and adds
        // absent ones. For example, toggling a, b, then a reports 1, 2, then 1.
        if (!selectedIds.remove(id)) {
            selectedIds.add(id)
        }
        notifySelectionChanged(selectedIds.size)
    }

    /**
     * Reports a count without touching selectedIds, so a count passed in directly can differ from
     * the set's size.
     */
    fun notifySelectionChanged(selected: Int) {
        selectionChangedListener?.invoke(selected)
    }

    /**
     * Called from the JavaScript bridge thread, so the title is passed on on the main looper.
     */
    fun setForwardNavigationButtonText(text: String) {
        mainHandler.post { navigationTitleListener?.invoke(text) }
    }
}
