/*
 * Robolectric tests for the inbox screen of MainActivity. Each test starts from a freshly seeded
 * backend and checks the message list, the unread badge, select mode with its delete and
 * mark-as-read actions, error reloads, the empty state and the offline dialog. openInbox switches
 * the bottom navigation to the inbox and waits for the expected row count. select starts select
 * mode from the options menu and then taps rows; act fires an item of that mode's menu. actionMode
 * reads InboxFragment's private field by reflection, so it returns null whenever no action mode is
 * active.
 */
package de.galdaren.ixdaren

import android.app.AlertDialog
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import de.galdaren.ixdaren.inbox.InboxFragment
import de.ixdaren.myrbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.AppTest
import testutil.click
import testutil.emptyText
import testutil.list
import testutil.freshBackend
import testutil.idleFor
import testutil.goOffline
import testutil.labels
import testutil.rows
import testutil.recordSnackbars
import testutil.startMain
import testutil.topFragment

@RunWith(RobolectricTestRunner::class)
class InboxTest : AppTest() {

    /**
     * The seeded subjects in the order the list shows them; tests compare against this after
     * reloads.
     */
    private val all = listOf("Neue Rechnung", "Speicher fast voll", "Willkommen")

    @Before
    fun seededBackend() = freshBackend()

    /**
     * The default of 3 matches the seeded messages; with 0 the wait only ends once the list is
     * empty.
     */
    private fun openInbox(rows: Int = 3): MainActivity {
        val main = startMain()
        main.bottomNavigation.selectedItemId = R.id.nav_inbox
        // Both conditions must hold, because the fragment can be on top before its rows have
        // loaded.
        waitUntil("inbox") { main.topFragment() is InboxFragment && main.list().labels().size == rows }
        return main
    }

    /**
     * Yields 0 when there is no badge or it is hidden, so callers can wait for a plain count.
     */
    private fun MainActivity.badge() = bottomNavigation.getBadge(R.id.nav_inbox)?.takeIf { it.isVisible }?.number ?: 0

    /**
     * Reads the private field by its name, so renaming it in InboxFragment breaks this helper at
     * run time; the nullable cast gives null when select mode has ended.
     */
    private fun MainActivity.actionMode() = InboxFragment::class.java.getDeclaredField("actionMode")
            .apply { isAccessible = true }.get(topFragment()) as ActionMode?

    private fun MainActivity.select(vararg subjects: String) {
        // Select mode is started from the menu before any row is tapped, so the taps below select
        // rows.
        shadowOf(this).clickMenuItem(R.id.menu_select)
        subjects.forEach { list().click(it) }
    }

    /**
     * The !! throws if select mode is not active; flag 0 performs the item with no extra
     * behaviour.
     */
    private fun MainActivity.act(item: Int) = actionMode()!!.menu.performIdentifierAction(item, 0)

    @Test
    fun theListShowsTheMessagesAndTheBadgeTheirUnreadCount() {
        val main = openInbox()
        assertEquals(all, main.list().labels())
        // Waited for rather than asserted, since the badge may be set after the list has loaded.
        waitUntil("badge") { main.badge() == 2 }
    }

    @Test
    fun selectModeStartsFromTheMenuTheTitleCountsAndSelectAllSelectsEveryRow() {
        val main = openInbox()
        main.select("Willkommen")
        // The title counts the selected rows: one tapped row gives "1 selected", and select all
        // over three rows gives "3 selected".
        assertEquals("1 selected", main.actionMode()!!.title)
        main.act(R.id.menu_action_mode_select_all)
        assertEquals("3 selected", main.actionMode()!!.title)
        // Each row is a ViewGroup whose first child is its CheckBox.
        assertTrue(main.list().rows().all { ((it.second as ViewGroup).getChildAt(0) as CheckBox).isChecked })
    }

    @Test
    fun deleteRemovesTheSelectedMessagesOnTheBackendAndFromTheList() {
        val main = openInbox()
        main.select("Neue Rechnung", "Willkommen")
        main.act(R.id.menu_action_mode_delete)
        // Deleting the first and third message leaves only m-2 on the backend and one row in the
        // list; the wait covers both.
        waitUntil("deleted") { backend.messageIds() == listOf("m-2") && main.list().labels() == listOf("Speicher fast voll") }
        assertNull(main.actionMode())
    }

    @Test
    fun markAsReadClearsTheUnreadStateAndTheBadgeFollows() {
        val main = openInbox()
        // Waiting for the starting count of 2 first makes the later drop to 1 attributable to the
        // action.
        waitUntil("badge") { main.badge() == 2 }
        main.select("Neue Rechnung")
        main.act(R.id.menu_action_mode_mark_as_read)
        waitUntil("read") { backend.message("m-1")["isRead"] == true && main.badge() == 1 }
        val row = main.list().rows().first { it.first == "Neue Rechnung" }.second as ViewGroup
        // The subject TextView is the first child of the row's second child; a null typeface
        // counts as normal style.
        assertEquals(Typeface.NORMAL, ((row.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).typeface?.style ?: Typeface.NORMAL)
    }

    @Test
    fun aFailingCallShowsErrorOccurredAndReloads() {
        val main = openInbox()
        val shown = recordSnackbars()
        backend.setFailing("message/delete", true)
        // The list request count is taken before the action, so a reload shows up as growth over
        // it.
        val loads = backend.requestCount("message/listmessages")
        main.select("Willkommen")
        main.act(R.id.menu_action_mode_delete)
        waitUntil("error") { app.getString(R.string.ErrorOccurred) in shown }
        // The failed delete leaves all three messages, so the reloaded list equals all again.
        waitUntil("reloaded") { backend.requestCount("message/listmessages") > loads && main.list().labels() == all }
    }

    @Test
    fun anEmptyInboxShowsEmptyInbox() {
        // Cleared before the activity starts, so the first load already comes back empty.
        backend.clearMessages()
        val main = openInbox(rows = 0)
        waitUntil("empty inbox") { main.emptyText() == app.getString(R.string.EmptyInbox) }
    }

    @Test
    fun offlineAnActionShowsActionNotAllowedInstead() {
        val main = openInbox()
        goOffline()
        main.select("Willkommen")
        main.act(R.id.menu_action_mode_delete)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.ActionNotAllowed), shadowOf(dialog).message.toString())
        // Gives any pending request 300 ms to run before checking that none of the three messages
        // was deleted.
        idleFor(300)
        assertEquals(3, backend.messageIds().size)
    }
}
