/*
 * Robolectric tests for document search, reached through the bottom navigation. They check result
 * order with contact rows, a newer query replacing an older one whose answer comes late, clearing
 * the query, the empty hints, the list after returning from the preview, offline behaviour and
 * when the bottom navigation is hidden. openSearch waits until the main screen has stored two
 * contacts before switching tabs. backend.setDelay on the search route holds answers back so a
 * late reply can be ordered after a newer one; requestCount on the same route tells whether a
 * query was sent.
 */
package de.galdaren.ixdaren

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.galdaren.ixdaren.document.detail.DocumentPreviewFragment
import de.galdaren.ixdaren.document.search.DocumentSearchFragment
import de.ixdaren.myrbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppTest
import testutil.click
import testutil.emptyText
import testutil.list
import testutil.labels
import testutil.rows
import testutil.goOffline
import testutil.idleFor
import testutil.startMain
import testutil.topFragment
import testutil.view

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {

    private val route = "document/findasdetailedlist"

    /**
     * The returned activity shows DocumentSearchFragment on top.
     */
    private fun openSearch(): MainActivity {
        val main = startMain()
        // The root list stores the contacts the results name.
        waitUntil("contacts stored") { rows("Contact") == 2 }
        main.bottomNavigation.selectedItemId = R.id.nav_search
        waitUntil("search shown") { main.topFragment() is DocumentSearchFragment }
        return main
    }

    /**
     * Submit is false, so the screen reacts to the text change alone.
     */
    private fun MainActivity.type(query: String) = view<SearchView>(R.id.searchView).setQuery(query, false)

    @Test
    fun aQueryShowsOwnDocumentsFirstThenByRatingWithAContactResultPerOtherOwner() {
        val main = openSearch()
        main.type("rechnung")
        waitUntil("results") { main.list().labels().isNotEmpty() }
        // Own documents come first, then the rest by rating, each preceded by a contact row for
        // its other owner: three documents and two contacts.
        assertEquals(listOf("Rechnung März", "Carla Meyer", "Rechnung Wasser", "Dirk Otto", "Rechnung Archiv"),
                main.list().labels())
        // Only the three documents are saved in the database, not the contact rows.
        waitUntil("results saved") { rows("Document") == 3 }
    }

    @Test
    fun aSecondQueryReplacesTheFirstAndALateAnswerToTheFirstIsIgnored() {
        val main = openSearch()
        // The first query is held for 1500 ms; the delay is reset to 0 only after that request is
        // sent, so the second query's answer arrives first.
        backend.setDelay(route, 1500)
        val sent = backend.requestCount(route)
        main.type("rechnung")
        waitUntil("first query sent") { backend.requestCount(route) == sent + 1 }
        backend.setDelay(route, 0)
        main.type("wasser")
        waitUntil("second results") { main.list().labels() == listOf("Carla Meyer", "Rechnung Wasser") }
        // Two idle seconds let the late answer to the first query arrive, and the list must still
        // show the second query's results.
        idleFor(2000)
        assertEquals(listOf("Carla Meyer", "Rechnung Wasser"), main.list().labels())
    }

    @Test
    fun clearingTheQueryClearsTheListWithoutAHintAndAnEmptyRefreshSendsNothing() {
        val main = openSearch()
        main.type("gibtesnicht")
        // A query without matches shows the NoEntries hint.
        waitUntil("no entries") { main.emptyText() == app.getString(R.string.NoEntries) }
        main.type("rechnung")
        waitUntil("results") { main.list().labels().size == 5 }
        main.type("")
        // The clear is complete once the list is empty and the progress bar is no longer visible;
        // no hint is shown then.
        waitUntil("list cleared") { main.list().labels().isEmpty() &&
                main.view<View>(R.id.document_list_layout_progress_bar).visibility != View.VISIBLE }
        assertNull(main.emptyText())
        val sent = backend.requestCount(route)
        val swipe = main.view<SwipeRefreshLayout>(R.id.document_list_layout_swipe_refresh_container)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleFor(700)
        assertEquals(sent, backend.requestCount(route))
    }

    @Test
    fun aFreshSearchScreenShowsNoEmptyHint() {
        val main = openSearch()
        // After 700 ms a search screen that was never queried still shows no empty hint.
        idleFor(700)
        assertNull(main.emptyText())
    }

    @Test
    fun theContactHeadersComeBackWithTheResultsAfterThePreview() {
        val main = openSearch()
        main.type("rechnung")
        val results = listOf("Rechnung März", "Carla Meyer", "Rechnung Wasser", "Dirk Otto", "Rechnung Archiv")
        waitUntil("results") { main.list().labels() == results }
        main.list().click("Rechnung März")
        waitUntil("preview") { main.topFragment() is DocumentPreviewFragment }
        // The search the screen sends again on return answers late, so the rebuilt list alone shows.
        backend.setDelay(route, 1500)
        main.onBackPressed()
        waitUntil("search again") { main.topFragment() is DocumentSearchFragment }
        // The labels are read right after the return, before the delayed answer can arrive; the
        // delay is cleared before the assertion.
        val shown = main.list().labels()
        backend.setDelay(route, 0)
        assertEquals(results, shown)
    }

    @Test
    fun offlineTheListIsKeptAndASearchScreenOpenedOfflineShowsNoConnectionSearch() {
        val main = openSearch()
        main.type("rechnung")
        waitUntil("results") { main.list().labels().size == 5 }
        val sent = backend.requestCount(route)
        goOffline()
        main.type("wasser")
        // Offline, a new query sends no request and the five earlier rows stay.
        idleFor(700)
        assertEquals(5, main.list().labels().size)
        assertEquals(sent, backend.requestCount(route))

        main.bottomNavigation.selectedItemId = R.id.nav_inbox
        // Switching to another tab and back builds a new search screen.
        main.bottomNavigation.selectedItemId = R.id.nav_search
        waitUntil("new search screen") { main.topFragment() is DocumentSearchFragment }
        // The new screen's own load (the empty query) ends in the no-connection view.
        waitUntil("no connection") { main.view<View>(R.id.document_list_layout_no_connection_layout).visibility == View.VISIBLE }
        // The no-connection layout uses the NoConnectionSearch text.
        assertEquals(app.getString(R.string.NoConnectionSearch), main.view<TextView>(R.id.document_list_layout_no_connection_text_view).text.toString())
    }

    @Test
    fun aResultOpensThePreviewAndTheBottomNavigationHidesOnlyWhileSearchShows() {
        val main = openSearch()
        // The bottom navigation is hidden while search is on top, shown on the preview, hidden
        // again on return, and shown once back leaves search.
        assertEquals(View.GONE, main.bottomNavigation.visibility)
        main.type("wasser")
        waitUntil("results") { "Rechnung Wasser" in main.list().labels() }
        main.list().click("Rechnung Wasser")
        waitUntil("preview") { main.topFragment() is DocumentPreviewFragment }
        // The preview gets the tapped document's id through the DocumentIdKey argument.
        assertEquals("d-html", main.topFragment()!!.requireArguments().getString("DocumentIdKey"))
        assertEquals(View.VISIBLE, main.bottomNavigation.visibility)
        main.onBackPressed()
        waitUntil("search again") { main.topFragment() is DocumentSearchFragment }
        assertEquals(View.GONE, main.bottomNavigation.visibility)
        main.onBackPressed()
        waitUntil("documents") { main.topFragment() !is DocumentSearchFragment }
        assertEquals(View.VISIBLE, main.bottomNavigation.visibility)
        // Back from search lands on the documents tab.
        assertTrue(main.bottomNavigation.selectedItemId == R.id.nav_documents)
    }
}
