/*
 * Robolectric UI tests of changing a document's type through the chooser reached from document
 * details, run against a backend reset before each test. openChooser starts the main activity for
 * document d-pdf, waits for the preview, opens details and then the chooser, and waits for the
 * expected row count. The tests cover confirming and cancelling a change, a chooser rebuilt from
 * saved state, picking the current type, and a failing list request.
 */
package de.galdaren.ixdaren

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import app.documenttype.DocumentTypeFragment
import de.galdaren.ixdaren.document.detail.DocumentDetailFragment
import de.ixdaren.myrbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.AppTest
import testutil.click
import testutil.emptyText
import testutil.list
import testutil.freshBackend
import testutil.idleFor
import testutil.labels
import testutil.rows
import testutil.startMain
import testutil.topFragment
import testutil.view
import testutil.withText

@RunWith(RobolectricTestRunner::class)
class DocumentTypeTest : AppTest() {

    /**
     * A fresh backend per test keeps one test's type change from reaching the next.
     */
    @Before
    fun seededBackend() = freshBackend()

    /** The push of a shared document (type 1) opens its preview; details, then "change type" open the chooser. */
    private fun openChooser(rows: Int = 2): MainActivity {
        val main = startMain(Intent().putExtra("type", "1").putExtra("id", "d-pdf"))
        // The preview counts as loaded once its progress bar is gone.
        waitUntil("preview loaded") { main.findViewById<View>(R.id.progress_bar)?.visibility == View.GONE }
        main.view<View>(R.id.button_details).performClick()
        waitUntil("details") { main.topFragment() is DocumentDetailFragment }
        main.withText(app.getString(R.string.ChangeDocumentType))!!.performClick()
        // rows is 2 normally and 0 when the list call fails.
        waitUntil("chooser") { main.topFragment() is DocumentTypeFragment && main.list().labels().size == rows }
        return main
    }

    /**
     * Null when no dialog has been shown yet.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test
    fun theChooserListsTheNamedTypesMarksTheCurrentAndNextSendsAConfirmedChange() {
        val main = openChooser()
        val rows = main.list().rows()
        assertEquals(listOf("Rechnung", "Vertrag"), rows.map { it.first })
        // Only the current type, Rechnung, has its indicator checked.
        assertEquals(listOf(true, false), rows.map { it.second.findViewById<RadioButton>(R.id.selectedIndicator)!!.isChecked })

        main.list().click("Vertrag")
        assertEquals(app.getString(R.string.ChangeDocumentType), shadowOf(dialog()).title)
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling must leave the chooser open and the type unchanged; idleFor gives any stray
        // request time to arrive first.
        idleFor(300)
        assertTrue(main.topFragment() is DocumentTypeFragment)
        assertEquals("dt-invoice", backend.documentTypeOf("d-pdf"))

        main.list().click("Vertrag")
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("changed") { backend.documentTypeOf("d-pdf") == "dt-contract" && main.topFragment() is DocumentDetailFragment }
        waitUntil("details show the new type") {
            // The details screen must show the formatted fact line with the new type name, not
            // only the backend.
            main.withText(app.getString(R.string.Fact, app.getString(R.string.DocumentType), "Vertrag")) != null
        }
    }

    @Test
    fun aChooserTheSystemRecreatedStillConfirmsAndSendsTheChange() {
        // Saves the chooser activity's state and builds a new MainActivity from it, so the chooser
        // must work from restored state alone.
        val state = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(openChooser(), it) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        waitUntil("chooser again") { main.topFragment() is DocumentTypeFragment && main.list().labels().size == 2 }
        main.list().click("Vertrag")
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("changed") { backend.documentTypeOf("d-pdf") == "dt-contract" && main.topFragment() is DocumentDetailFragment }
    }

    @Test
    fun pickingTheCurrentTypeJustGoesBack() {
        val main = openChooser()
        main.list().click("Rechnung")
        waitUntil("back") { main.topFragment() is DocumentDetailFragment }
        // Picking the current type shows no dialog and sends no change request.
        assertNull(dialog())
        assertEquals(0, backend.requestCount("document/changedoctype"))
    }

    @Test
    fun aFailingListCallShowsEmptyDocumentTypes() {
        // With the list call failing, openChooser waits for zero rows before the empty hint is
        // checked.
        backend.setFailing("doctype/listdocumenttypes", true)
        val main = openChooser(rows = 0)
        waitUntil("empty hint") { main.emptyText() == app.getString(R.string.EmptyDocumentTypes) }
    }
}
