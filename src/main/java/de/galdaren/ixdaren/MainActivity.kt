/*
 * Hosts the main screen: a bottom navigation bar over a FragNav fragment stack. onCreate wires the
 * global Navigator and SnackbarHelper callbacks to this activity, builds the stack, handles launch
 * extras and starts three background loads. Navigation from other code flows through those
 * callbacks into showFragment or popFragment, and tab taps go through showTab. After back steps,
 * selectDocumentsTabAtRoot puts the bar on the documents tab once the stack is at its root.
 */
package de.galdaren.ixdaren

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.base.BaseActivity
import app.docs.keys.DocumentKeyViewModel
import client.BackendClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import de.galdaren.ixdaren.document.detail.DocumentPreviewFragment
import de.galdaren.ixdaren.document.search.DocumentSearchFragment
import de.galdaren.ixdaren.folder.choose.ChooseFolderFragment
import de.galdaren.ixdaren.folders.RootFolderFragment
import de.galdaren.ixdaren.inbox.InboxFragment
import de.galdaren.ixdaren.info.InfoFragment
import de.galdaren.ixdaren.login.LockScreenActivity
import de.ixdaren.myrbox.R
import helpers.Disposables
import helpers.SnackbarHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import navigation.Navigator
import settings.AppPreferences
import ui.UnreadBadge
import java.util.Locale

/**
 * The main screen. The documents root list is the navigator's root; the search, inbox and info tabs
 * are pushed over it, so back from a tab returns to the documents.
 */
class MainActivity : BaseActivity() {

    lateinit var bottomNavigation: BottomNavigationView

    private lateinit var preferences: AppPreferences
    private lateinit var ixdarenClient: BackendClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val component = MainApplication.getInstance().getAppComponent()
        preferences = component.preferences()
        ixdarenClient = component.backendClient()
        // !! fails at once if activity_main lacks the view.
        bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)!!

        // The listeners are set before the first fragment is created, since it reports its title and
        // action bar visibility at once.
        Navigator.setShowFragmentListener { fragment, options -> showFragment(fragment, options) }
        // Pops count screens with the caller's options or the activity default, then resyncs the
        // bar. For example, count 2 from a detail pushed over a tab screen reaches the root and
        // selects documents. With no navigator, nothing is popped.
        Navigator.setNavigateBackListener { count, options ->
            repeat(count) { navigator?.popFragment(options ?: fragmentTransactionOptions) }
            selectDocumentsTabAtRoot()
        }
        Navigator.setTitleListener { title -> supportActionBar?.title = title }
        Navigator.setActionBarVisibleListener { visible ->
            if (visible) supportActionBar?.show() else supportActionBar?.hide()
        }
        SnackbarHelper.setShowSnackbarListener { text, duration, actionText, action ->
            val snackbar = Snackbar.make(findViewById<View>(R.id.content_view)!!, text, duration)
            // The action is attached only when both label and callback are given; otherwise the
            // snackbar shows the text alone.
            if (actionText != null && action != null) {
                snackbar.setAction(actionText) { action(it) }
            }
            snackbar.show()
        }

        // Passing savedInstanceState lets FragNav restore the stack after recreation; the single
        // root is the root folder list.
        navigator = FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.content_view)
                .rootFragmentListener({ RootFolderFragment.newInstance() }, 1)
                .build()

        UnreadBadge.attach(bottomNavigation, R.id.nav_inbox)
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }

        // Only on a fresh start, so a recreated activity does not push these screens again. When
        // both extras are present, the folder chooser ends up on top of the preview.
        if (savedInstanceState == null) {
            intent.getStringExtra("OpenDocumentPreviewId")?.let {
                showFragment(DocumentPreviewFragment.newInstance(it, ""), null)
            }
            intent.getParcelableArrayListExtra<Uri>("ShareDocuments")?.let {
                showFragment(ChooseFolderFragment.newInstance(it), null)
            }
        }

        // The three loads run independently, and each failure only prints its stack trace.
        loadStatusMessage()
        loadDocumentKeys()
        loadUnreadCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        UnreadBadge.detach(bottomNavigation)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Resyncs after the back step, so the bar does not stay on a tab whose screen was popped.
        selectDocumentsTabAtRoot()
    }

    /**
     * Returns after a counted pause show the lock screen when it is enabled.
     */
    override fun clearResumeRefresh() {
        super.clearResumeRefresh()
        // The preference defaults to false, so without a stored value no lock screen starts.
        if (preferences.getBoolean("IsLockScreenEnabled", false)) {
            startActivity(Intent(this, LockScreenActivity::class.java))
        }
    }

    /**
     * Dialog fragments (the document bottom sheet) show as dialogs; other fragments are pushed.
     */
    private fun showFragment(fragment: Fragment, options: FragNavTransactionOptions?) {
        // A dialog fragment is not put on the navigator stack, so the navigator's pops never
        // remove it.
        if (fragment is DialogFragment) {
            fragment.show(supportFragmentManager, null)
        } else {
            // Null options fall back to the activity default; with no navigator, the push is
            // skipped.
            navigator?.pushFragment(fragment, options ?: fragmentTransactionOptions)
        }
    }

    /**
     * Goes back to the documents list, then pushes the tab's screen over it.
     */
    private fun showTab(itemId: Int) {
        val navigator = navigator ?: return
        // Pops one screen at a time with no options. For example, from documents > folder >
        // document, tapping search pops twice and then pushes the search screen. nav_documents
        // matches no branch, so it only returns to the root.
        while (!navigator.isRootFragment) {
            navigator.popFragment(null)
        }
        when (itemId) {
            R.id.nav_search -> navigator.pushFragment(DocumentSearchFragment.create(), null)
            R.id.nav_inbox -> navigator.pushFragment(InboxFragment.createFragment(), null)
            R.id.nav_info -> navigator.pushFragment(InfoFragment.newInstance(), null)
        }
    }

    private fun selectDocumentsTabAtRoot() {
        // Sets the item only when it differs, so an already selected documents tab is not set
        // again.
        if (navigator?.isRootFragment == true && bottomNavigation.selectedItemId != R.id.nav_documents) {
            bottomNavigation.selectedItemId = R.id.nav_documents
        }
    }

    /**
     * Shows the backend's status message in its level's colours; without a title or description
     * the bar stays hidden.
     */
    private fun loadStatusMessage() {
        val statusView = findViewById<TextView>(R.id.status_message)!!
        // The device language code, such as "de", picks the message language; results are observed
        // on the main thread because the view is updated.
        Disposables.add(ixdarenClient.getAppService().getStatusMessage(Locale.getDefault().language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ message ->
                    val text = listOf(message.title, message.description).filter { !it.isNullOrEmpty() }
                    if (text.isNotEmpty()) {
                        statusView.text = text.joinToString("\n")
                        statusView.setBackgroundColor(message.getBackgroundColor(this))
                        statusView.setTextColor(message.getTextColor(this))
                        statusView.visibility = View.VISIBLE
                    }
                }, { it.printStackTrace() }))
    }

    /**
     * Stores the user's document keys, which encrypted downloads look up.
     */
    private fun loadDocumentKeys() {
        // Scoped to this activity, so any code asking for the model with this activity gets the
        // same instance and its imported keys.
        val keyViewModel = ViewModelProviders.of(this).get(DocumentKeyViewModel::class.java)
        Disposables.add(ixdarenClient.getAppService().getDocumentKeys()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ keys -> keyViewModel.importKeys(keys) }, { it.printStackTrace() }))
    }

    private fun loadUnreadCount() {
        // A null count shows as 0.
        Disposables.add(ixdarenClient.unreadMessageCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ count -> UnreadBadge.setCount(count ?: 0, false) }, { it.printStackTrace() }))
    }
}
