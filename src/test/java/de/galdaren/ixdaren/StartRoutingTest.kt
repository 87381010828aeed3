/*
 * Starts the app logged in with different intents and checks the extras on the MainActivity intent
 * it launches. routed is the shared step. It asserts the hand-off (MainActivity started, start
 * activity finishing) and returns the forwarded intent for the checks of each case.
 */
package de.galdaren.ixdaren

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppTest

/** A logged-in start goes straight to MainActivity and hands on what it was started for. */
@RunWith(RobolectricTestRunner::class)
class StartRoutingTest : AppTest() {

    /**
     * Runs before each test, so every start below takes the logged-in path.
     */
    @Before
    fun login() = loggedIn()

    /** Starts the app with the intent and returns the intent it gave MainActivity. */
    private fun routed(intent: Intent): Intent {
        val start = startApp(intent)
        // nextStarted gives the next started intent; the !! makes a start that launched nothing
        // fail here.
        val main = nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(start.isFinishing)
        return main
    }

    @Test
    fun previewIdComesFromAppLinksUnderTheAccessPathAndFromPushTypes1And4() {
        fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        fun push(type: String?) = Intent(Intent.ACTION_MAIN).putExtra("type", type).putExtra("id", "d-html")
        val id = "OpenDocumentPreviewId"

        // Only the app-link host with the /document/access/ path yields the id. The other host and
        // the folder path below forward none.
        assertEquals("d-pdf", routed(link("https://app.docvault.example/document/access/d-pdf")).getStringExtra(id))
        assertNull(routed(link("https://other.example/document/access/d-pdf")).getStringExtra(id))
        assertNull(routed(link("https://app.docvault.example/folder/d-pdf")).getStringExtra(id))

        // Push intents carry the document id in extra "id". Types "1" and "4" forward it; type "2"
        // and a missing type do not.
        assertEquals("d-html", routed(push("1")).getStringExtra(id))
        assertEquals("d-html", routed(push("4")).getStringExtra(id))
        assertNull(routed(push("2")).getStringExtra(id))
        assertNull(routed(push(null)).getStringExtra(id))
        // A plain main intent forwards only the logged-in flag.
        assertTrue(routed(Intent(Intent.ACTION_MAIN)).getBooleanExtra("AlreadyLoggedIn", false))
    }

    @Test
    fun sharedFilesArePassedOnFromStreamDataClipOrMultipleStreams() {
        val a = Uri.parse("content://files/a.pdf")
        val b = Uri.parse("content://files/b.png")
        val c = Uri.parse("content://files/c.txt")
        fun shared(intent: Intent) = routed(intent).getParcelableArrayListExtra<Uri>("ShareDocuments")

        // A single EXTRA_STREAM is forwarded as a one-element list. Without one, the intent's data
        // URI is forwarded the same way.
        assertEquals(listOf(a), shared(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, a)))
        assertEquals(listOf(b), shared(Intent(Intent.ACTION_SEND).setData(b)))
        val clip = ClipData.newRawUri("files", a).apply { addItem(ClipData.Item("text only")); addItem(ClipData.Item(c)) }
        // The clip holds a, a text-only item and c. The item without a URI is skipped and the
        // order is kept, giving [a, c].
        assertEquals(listOf(a, c), shared(Intent(Intent.ACTION_SEND).apply { clipData = clip }))
        assertEquals(listOf(a, b, c), shared(Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b, c))))
    }
}
