/*
 * Starts MainActivity through startMain in several ways and checks where it lands: each bottom
 * tab, a push intent naming a document, a shared file, the backend's status message, and the lock
 * screen after leaving and returning. Screens load asynchronously, so every check polls with
 * waitUntil rather than asserting at once.
 */
package de.galdaren.ixdaren.main

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.galdaren.ixdaren.MainActivity
import de.galdaren.ixdaren.document.detail.DocumentPreviewFragment
import de.galdaren.ixdaren.document.search.DocumentSearchFragment
import de.galdaren.ixdaren.folder.choose.ChooseFolderFragment
import de.galdaren.ixdaren.folders.RootFolderFragment
import de.galdaren.ixdaren.inbox.InboxFragment
import de.galdaren.ixdaren.info.InfoFragment
import de.galdaren.ixdaren.login.LockScreenActivity
import de.ixdaren.myrbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.settle
import testutil.MainAreaTest
import testutil.startMain
import testutil.topFragment
import testutil.view

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : MainAreaTest() {

    @Test
    fun eachBottomTabOpensItsScreen() {
        val main = startMain()
        waitUntil("documents root list") { main.topFragment() is RootFolderFragment }
        val tabs = main.view<BottomNavigationView>(R.id.bottomNavigation)
        // The documents tab comes last because it is already shown at start, so it can only be
        // proved after switching away from it.
        for ((tab, screen) in listOf(R.id.nav_search to DocumentSearchFragment::class.java,
                R.id.nav_inbox to InboxFragment::class.java, R.id.nav_info to InfoFragment::class.java,
                R.id.nav_documents to RootFolderFragment::class.java)) {
            tabs.selectedItemId = tab
            waitUntil("tab shows ${screen.simpleName}") { screen.isInstance(main.topFragment()) }
        }
    }

    @Test
    fun pushWithPreviewIdOpensThePreview() {
        val main = startMain(Intent().putExtra("type", "1").putExtra("id", "d-pdf"))
        waitUntil("preview of d-pdf") { main.topFragment() is DocumentPreviewFragment }
        assertEquals("d-pdf", main.topFragment()!!.requireArguments().getString("DocumentIdKey"))
    }

    @Test
    fun sharedFileGoesToTheFolderChooser() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse("content://elsewhere/notes.txt"))
        val main = startMain(send)
        waitUntil("folder chooser") { main.topFragment() is ChooseFolderFragment }
    }

    @Test
    fun statusMessageShowsOnlyWhenTheBackendHasOne() {
        val main = startMain()
        val status = main.view<TextView>(R.id.status_message)
        waitUntil("status message") { status.visibility == View.VISIBLE }
        // The seeded status message begins with Wartungsarbeiten and is shown on the warning
        // colour.
        assertTrue(status.text.startsWith("Wartungsarbeiten"))
        assertEquals(app.getColor(R.color.statusWarnColor), (status.background as ColorDrawable).color)

        // The finally block switches the message back on, so later tests still see it.
        backend.setStatusMessageEnabled(false)
        try {
            // Counting requests before the start and waiting for the count to rise proves the new
            // screen asked; the pause and settle then let it handle the empty answer before the
            // GONE check.
            val asked = backend.requestCount("status/message")
            val quiet = startMain()
            waitUntil("status asked") { backend.requestCount("status/message") > asked }
            Thread.sleep(300)
            settle()
            assertEquals(View.GONE, quiet.view<TextView>(R.id.status_message).visibility)
        } finally {
            backend.setStatusMessageEnabled(true)
        }
    }

    @Test
    fun returnAfterLeavingShowsLockScreenWhenEnabled() {
        loggedIn()
        prefs().edit().putBoolean("IsLockScreenEnabled", true).commit()
        startApp()
        // Builds MainActivity from the intent StartActivity started; the null check shows that the
        // first open starts no lock screen.
        val controller = Robolectric.buildActivity(MainActivity::class.java, nextStarted()).setup()
        assertNull(nextStarted())
        // Leaving here means a full stop and restart; the return then starts LockScreenActivity.
        controller.pause().stop().restart().start().resume()
        assertEquals(LockScreenActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
