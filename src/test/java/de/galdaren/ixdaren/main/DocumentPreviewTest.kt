/*
 * Opens documents in MainActivity's preview the way a push message does, then checks what each
 * kind of document shows and what the preview's buttons and menu do. Documents come from the
 * backend by id: d-pdf, d-html, and d-zip, which has no preview. backend.fileBytes gives the
 * served bytes that web content, downloads and shared URIs must match. Delays set on a backend
 * endpoint hold a request open, so a cancel or an early menu press lands before the answer. Tests
 * wait with waitUntil for the fragment or view each flow should reach.
 */
package de.galdaren.ixdaren.main

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import de.galdaren.ixdaren.MainActivity
import de.galdaren.ixdaren.document.detail.DocumentDetailBottomSheetFragment
import de.galdaren.ixdaren.document.detail.DocumentDetailFragment
import de.galdaren.ixdaren.document.detail.DocumentPreviewFragment
import de.galdaren.ixdaren.folders.RootFolderFragment
import de.ixdaren.myrbox.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testutil.settle
import testutil.MainAreaTest
import testutil.click
import testutil.downloadsCopy
import testutil.showsText
import testutil.startMain
import testutil.texts
import testutil.topFragment
import testutil.view
import java.io.File
import java.time.Duration

/** The six flags a tap on the PDF toggles. */
private const val FULL_SCREEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

@RunWith(RobolectricTestRunner::class)
class DocumentPreviewTest : MainAreaTest() {

    /** Opens the preview of the document as a push message with its id does. */
    private fun preview(id: String): MainActivity {
        // Type "4" with an id is one of the push types routed to a preview.
        val main = startMain(Intent().putExtra("type", "4").putExtra("id", id))
        waitUntil("preview") { main.topFragment() is DocumentPreviewFragment }
        return main
    }

    /**
     * d-zip has no preview, so this waits for its no-preview layout.
     */
    private fun zipPreview() = preview("d-zip").also { main -> waitUntil("no preview") { main.visible(R.id.no_preview_layout) } }

    /** The type fact of d-pdf, with the type's name rather than its id. */
    private val typeFact get() = app.getString(R.string.Fact, app.getString(R.string.DocumentType), "Rechnung")

    private fun MainActivity.visible(id: Int) = view<View>(id).visibility == View.VISIBLE

    /**
     * The PDF counts as shown once its view is visible and the progress bar is hidden.
     */
    private fun MainActivity.pdfShown(): Boolean = visible(R.id.pdf_view) && !visible(R.id.progress_bar)

    /**
     * Reads all bytes behind a content URI, for comparison with the served file.
     */
    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun pdfDocumentShowsInThePdfView() {
        val main = preview("d-pdf")
        waitUntil("pdf loaded") { main.pdfShown() }
        assertFalse(main.visible(R.id.no_preview_layout))
        // The action bar title is the document's name.
        assertEquals("Rechnung März", main.supportActionBar!!.title)
    }

    @Test
    fun htmlDocumentShowsInTheWebView() {
        val main = preview("d-html")
        val web = main.view<WebView>(R.id.html_preview_layout)
        waitUntil("html loaded") { shadowOf(web).lastLoadData != null }
        assertTrue(main.visible(R.id.html_preview_layout))
        // The web view is loaded with exactly the raw blob, decoded as a string.
        assertEquals(String(backend.fileBytes("d-html", "raw")), shadowOf(web).lastLoadData.data)
    }

    @Test
    fun documentWithoutPreviewShowsNoPreviewLayout() {
        assertFalse(zipPreview().visible(R.id.encrypted_layout))
    }

    @Test
    fun downloadSavesTheServedBytesIntoDownloads() {
        val main = zipPreview()
        // saved collects what the app writes into Downloads; its bytes are compared with the
        // served file at the end.
        val saved = main.downloadsCopy()
        click(main.view(R.id.button_download))
        // Taken from the progress dialog before the download ends, so its final value can be
        // checked afterwards.
        val progress = ShadowDialog.getLatestDialog().findViewById<ProgressBar>(R.id.progressBar)!!
        waitUntil("downloaded") { main.showsText(app.getString(R.string.DocumentDownloaded)) }
        assertEquals(100, progress.progress)
        // Exactly one MediaStore insert is expected, named after the document.
        val insert = shadowOf(main.contentResolver).insertStatements.single()
        assertEquals("Rechnung Archiv", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(backend.fileBytes("d-zip", "raw"), saved.toByteArray())
    }

    @Test
    fun cancelInTheProgressDialogStopsTheDownload() {
        val main = zipPreview()
        // Holding the blob request for 1.5 s keeps the download running while cancel is pressed.
        backend.setDelay("document/files/{id}/blobs/{kind}", 1500)
        try {
            click(main.view(R.id.button_download))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog names the document being downloaded.
            assertTrue(dialog.findViewById<TextView>(R.id.infoText)!!.text.contains("Rechnung Archiv"))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            waitUntil("dialog gone") { !dialog.isShowing }
            // Two seconds outlasts the 1.5 s delay, so a download that was not stopped would have
            // finished by now. settle then runs anything it posted.
            Thread.sleep(2000)
            settle()
            assertFalse(main.showsText(app.getString(R.string.DocumentDownloaded)))
            // After cancel there is no cached copy, no success message and no Downloads entry.
            assertFalse(File(app.filesDir, "d-zip_0").exists())
            assertTrue(shadowOf(main.contentResolver).insertStatements.isEmpty())
        } finally {
            backend.setDelay("document/files/{id}/blobs/{kind}", 0)
        }
    }

    @Test
    fun openAndSendFireIntentsWithProviderUrisThatReadBack() {
        val main = preview("d-pdf")
        waitUntil("pdf loaded") { main.pdfShown() }
        // Registers a viewer that accepts VIEW and SEND for any type, so both intents find an
        // activity.
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.Main")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(viewer)
        for (action in listOf(Intent.ACTION_VIEW, Intent.ACTION_SEND)) {
            pm.addIntentFilterForActivity(viewer, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*")
            })
        }
        val served = backend.fileBytes("d-pdf", "raw")

        click(main.view(R.id.button_edit_external))
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The view intent's URI reads back the served bytes.
        assertArrayEquals(served, read(view.data!!))

        click(main.view(R.id.button_send_copy_external))
        val send = nextStarted()!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(served, read(stream))
        // The provider also answers queries with the shared file's name and size.
        app.contentResolver.query(stream, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Rechnung März", it.getString(it.getColumnIndex("_display_name")))
            assertEquals(served.size.toLong(), it.getLong(it.getColumnIndex("_size")))
        }
    }

    @Test
    fun offlinePressShowsNoInternetDialog() {
        val main = zipPreview()
        // With no active network, the send press is refused with a dialog.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(main.view(R.id.button_send_copy_external))
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains(app.getString(R.string.NoInternet)))
        // Nothing is started while offline.
        assertNull(nextStarted())
    }

    @Test
    fun detailsAndMoreShowTheDocumentsFacts() {
        // Before the document has loaded, more shows nothing yet.
        backend.setDelay("document/details", 500)
        val main = preview("d-pdf")
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_more))
        settle()
        // While the details are held back, more opens no bottom sheet.
        assertFalse(main.supportFragmentManager.fragments.any { it is DocumentDetailBottomSheetFragment })
        // Once released, the details load, and a second press shows the sheet with name and type.
        backend.setDelay("document/details", 0)
        waitUntil("pdf loaded") { main.pdfShown() }
        val nameFact = app.getString(R.string.Fact, app.getString(R.string.Name), "Rechnung März")
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_more))
        waitUntil("bottom sheet") {
            main.supportFragmentManager.fragments.any { it is DocumentDetailBottomSheetFragment && it.view?.texts()?.containsAll(listOf(nameFact, typeFact)) == true }
        }
        click(main.view(R.id.button_details))
        waitUntil("details") { main.topFragment() is DocumentDetailFragment }
        assertTrue(main.topFragment()!!.requireView().texts().contains(nameFact))
    }

    @Test
    fun detailsLoadTheTypesNameWhereOnlyItsIdIsStored() {
        val main = preview("d-pdf")
        waitUntil("pdf loaded") { main.pdfShown() }
        click(main.view(R.id.button_details))
        // Waits until the type's name, loaded separately, replaces its id in the details.
        waitUntil("type name") { main.topFragment() is DocumentDetailFragment && main.topFragment()!!.requireView().texts().contains(typeFact) }
    }

    @Test
    fun tapOnThePdfTogglesFullScreen() {
        val main = preview("d-pdf")
        waitUntil("pdf loaded") { main.pdfShown() }
        val pdf = main.view<PDFView>(R.id.pdf_view)
        // A tap is a down and an up at one point, 10 ms apart. The main looper is then run for 10
        // ms so the tap's handling executes.
        fun tap() {
            val t = SystemClock.uptimeMillis()
            pdf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10f, 10f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        val before = main.window.decorView.systemUiVisibility
        tap()
        // xor flips exactly the six flags, and the second tap flips them back.
        assertEquals(before xor FULL_SCREEN, main.window.decorView.systemUiVisibility)
        tap()
        assertEquals(before, main.window.decorView.systemUiVisibility)
    }

    @Test
    fun unknownDocumentGoesBackWithTheError() {
        // Type "1" with an id the backend does not know is expected to return to the root folder
        // with the not-found message.
        val main = startMain(Intent().putExtra("type", "1").putExtra("id", "d-unknown"))
        waitUntil("back with error") {
            main.topFragment() is RootFolderFragment && main.showsText(app.getString(R.string.ErrorDocumentNotFound))
        }
    }
}
