/*
 * Robolectric tests for logout from the lock screen, back navigation at the root and on pushed
 * screens, and network state reporting. RefusingBackFragment supplies a screen whose
 * canNavigateBack returns false. The tests drive buttons and onBackPressed directly and observe
 * the results through dialogs, toasts, preferences, the Room database, cookies and log messages.
 * The double-back test sleeps in real time to let its exit window run out.
 */
package de.galdaren.ixdaren

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import app.base.BaseFragment
import de.galdaren.ixdaren.login.ForgotPasswordFragment
import de.galdaren.ixdaren.login.LockScreenActivity
import de.galdaren.ixdaren.login.LoginFragment
import de.galdaren.ixdaren.room.AppDatabase
import de.ixdaren.myrbox.R
import document.DocumentKey
import navigation.Navigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import testutil.AppTest
import testutil.loginScreen
import testutil.settle
import testutil.topFragment
import testutil.view

/** A screen that refuses back navigation (no screen of the app does so yet). */
class RefusingBackFragment : BaseFragment() {
    /**
     * Returning false is what the back test checks: a press must leave this screen on top and the
     * activity running.
     */
    override fun canNavigateBack() = false
    /**
     * An empty plain View is enough, as the test only looks at which fragment is on top.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            View(requireContext())
}

/** Logout, back navigation and the double-back exit, network state. */
@RunWith(RobolectricTestRunner::class)
class LogoutBackNetworkTest : AppTest() {

    @Test
    fun logoutAsksFirstThenClearsLoginCookiesAndDatabaseAndStartsOver() {
        // A stored login, a document key and a cookie are set up so that the test can watch logout
        // clear each of them.
        loggedIn()
        val keys = AppDatabase.getInstance(app).getDocumentKeyDao()
        keys.insert(DocumentKey("k-1"))
        val site = "https://app.docvault.example/"
        CookieManager.getInstance().setCookie(site, "token=abc")
        val lock = launch<LockScreenActivity>(Intent(app, LockScreenActivity::class.java))

        lock.view<View>(R.id.logoutButton).performClick()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.ConfirmLogout), shadowOf(dialog).message.toString())
        // Cancelling the confirmation keeps the token and starts no activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("dialog closed") { !dialog.isShowing }
        assertTrue(prefs().contains("Token"))
        assertNull(nextStarted())

        lock.view<View>(R.id.logoutButton).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming clears the database, removes the cookies and empties every preference; each
        // is waited for as it happens asynchronously.
        waitUntil("database cleared") { keys.findById("k-1") == null }
        waitUntil("cookies removed") { CookieManager.getInstance().getCookie(site) == null }
        assertTrue(prefs().all.isEmpty())
        val start = nextStarted()!!
        assertEquals(StartActivity::class.java.name, start.component!!.className)
        // The flags must match exactly, so the restart runs as a new task that clears the old one
        // and carries no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, start.flags)
        val again = launch<StartActivity>(start)
        // Launching the restart intent lands on the login screen because nothing is stored any
        // more.
        assertTrue(again.topFragment() is LoginFragment)
    }

    @Test
    fun backAtTheRootAsksFirstAndExitsOnlyOnASecondPressWithinFourSeconds() {
        val activity = loginScreen()
        val askExit = app.getString(R.string.AskExit)

        // The first back press at the root only shows the AskExit toast.
        activity.onBackPressed()
        assertEquals(askExit, ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // Sleeps in real time just past the four seconds named by the test, so the next press
        // counts as a first press again.
        Thread.sleep(4100)
        // Reset so that the toast asserted next can only come from the second press.
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals(askExit, ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // A press within the window after the previous one finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPopsThePushedScreenButAScreenThatRefusesStays() {
        val activity = loginScreen()
        activity.view<View>(R.id.passwordForgotButton).performClick()
        waitUntil("forgot password screen") { activity.topFragment() is ForgotPasswordFragment }

        activity.onBackPressed()
        waitUntil("login again") { activity.topFragment() is LoginFragment }
        // Popping a pushed screen shows no exit toast.
        assertNull(ShadowToast.getTextOfLatestToast())

        Navigator.navigateTo(RefusingBackFragment())
        waitUntil("refusing screen") { activity.topFragment() is RefusingBackFragment }
        activity.onBackPressed()
        settle()
        // settle lets any pending navigation run before the check that the refusing screen stayed
        // and the activity did not finish.
        assertTrue(activity.topFragment() is RefusingBackFragment)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun connectivityChangesReachOnNetworkStateChanged() {
        // Collects the messages logged under this tag in order, so tests can check the full
        // sequence or the latest entry.
        fun reported() = ShadowLog.getLogsForTag("IxdarenActivity").map { it.msg }
        loginScreen()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // At start exactly one online=true message is logged.
        waitUntil("online reported") { reported() == listOf("Network state changed: online=true") }

        connectivity.setActiveNetworkInfo(null)
        // Both the active network info and every registered callback are changed, so the report
        // matches whichever one the app reads.
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitUntil("offline reported") { reported().last() == "Network state changed: online=false" }

        // A connected Wi-Fi network info marks the device online before the callbacks are told of
        // the new network.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        waitUntil("online again") { reported().last() == "Network state changed: online=true" }
    }
}
