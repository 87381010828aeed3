/*
 * Robolectric tests for sharing files into the app. MainActivity started with a SEND or
 * SEND_MULTIPLE intent shows ChooseFolderFragment: tapping folders or contacts opens them, back
 * goes up, and the upload menu item sends the shared files into the folder shown. SharingProvider,
 * registered under the authority test.sharing in setUp, serves the name, size, type and bytes of
 * two known files. assertStored then compares what the backend stored in a folder with the
 * provider's bytes.
 */
package de.galdaren.ixdaren

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.recyclerview.widget.RecyclerView
import de.galdaren.ixdaren.folder.choose.ChooseFolderFragment
import de.ixdaren.myrbox.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import testutil.click
import testutil.freshBackend
import testutil.labels
import testutil.recordSnackbars
import testutil.startMain
import testutil.topFragment
import java.io.File
import java.io.FileNotFoundException

/** Serves the files another app shares: name, size, type and the bytes; unknown names can't be read. */
class SharingProvider : ContentProvider() {
    companion object {
        /**
         * Maps each file name to its MIME type and content; the size query and the bytes compared
         * after upload both come from here.
         */
        val files = mapOf(
                "brief.txt" to ("text/plain" to "Sehr geehrte Damen und Herren".toByteArray()),
                "scan.pdf" to ("application/pdf" to byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2d, 0x31, 0x0a, 0x00, 0x7f)))

        /**
         * The last path segment is the file name that every provider method uses as its lookup
         * key.
         */
        fun uri(name: String): Uri = Uri.parse("content://test.sharing/$name")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        // Only a known name adds a row, with its size as a Long; an unknown name gives a cursor
        // with both columns and no rows.
        files[uri.lastPathSegment]?.let { cursor.addRow(arrayOf(uri.lastPathSegment, it.second.size.toLong())) }
        return cursor
    }

    /**
     * Null for a name that is not in files.
     */
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val bytes = files[uri.lastPathSegment]?.second ?: throw FileNotFoundException(uri.toString())
        // The bytes are written to a new temp file in the cache directory and opened read-only
        // whatever mode was asked for.
        val file = File.createTempFile("shared", null, context!!.cacheDir).apply { writeBytes(bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Writes change nothing: insert returns null, and update and delete report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareUploadTest : AppTest() {

    @Before
    fun setUp() {
        freshBackend()
        // Registered in setUp, so the provider exists before any share intent is handled.
        Robolectric.setupContentProvider(SharingProvider::class.java, "test.sharing")
    }

    private fun share(intent: Intent): MainActivity {
        val main = startMain(intent)
        // At least two rows means the root folders have loaded, not just the chooser's frame.
        waitUntil("chooser with folders") { main.topFragment() is ChooseFolderFragment && main.list().labels().size >= 2 }
        return main
    }

    /**
     * Unlike the shared list helper, this one takes the chooser's root view itself as the
     * RecyclerView.
     */
    private fun MainActivity.list() = topFragment()!!.requireView() as RecyclerView

    /**
     * The URIs are wrapped in an ArrayList, the type putParcelableArrayListExtra takes.
     */
    private fun sendMultiple(vararg names: String) = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(names.map { SharingProvider.uri(it) }))

    /** Taps the rows one after the other, each once it is listed. */
    private fun MainActivity.open(vararg path: String) = path.forEach { name ->
        waitUntil(name) { name in list().labels() }
        // Each tap loads the next level asynchronously, which is why every name is waited for
        // before it is clicked.
        list().click(name)
    }

    /**
     * Fails the test when the upload item is not handled.
     */
    private fun MainActivity.upload() = assertTrue(shadowOf(this).clickMenuItem(R.id.menu_upload))

    private fun assertStored(folder: String, vararg names: String) {
        // Filtering by the given names ignores the folder's other documents; comparing sets
        // catches missing names, and the bytes are then compared file by file.
        val stored = backend.documentsIn(folder).filter { it["name"] in names }
        assertEquals(names.toSet(), stored.map { it["name"] }.toSet())
        stored.forEach { assertArrayEquals(SharingProvider.files[it["name"]]!!.second, it["bytes"] as ByteArray) }
    }

    private fun send() = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, SharingProvider.uri("brief.txt"))

    @Test
    fun aTapOpensTheFolderBackGoesUpAndTheUploadGoesIntoTheSubFolderShown() {
        // Added before the share starts, so Verträge has the sub-folder Miete.
        backend.addFolder("f-rent", "Miete", "f-contracts")
        val main = share(send())
        // The root lists folders first, then contact rows.
        val root = listOf("Rechnungen", "Verträge", "Carla Meyer")
        waitUntil("contacts at the root") { main.list().labels() == root }
        main.open("Verträge")
        waitUntil("sub-folders") { main.list().labels() == listOf("Miete") }
        main.onBackPressed()
        waitUntil("up at the root") { main.topFragment() is ChooseFolderFragment && main.list().labels() == root }
        main.open("Verträge", "Miete")
        main.upload()
        waitUntil("uploaded") { backend.documentsIn("f-rent").isNotEmpty() }
        assertStored("f-rent", "brief.txt")
        // The chooser closes after the upload.
        waitUntil("chooser closed") { main.topFragment() !is ChooseFolderFragment }
    }

    @Test
    fun aStoredSubFolderTheServerNoLongerListsIsRemoved() {
        backend.addFolder("f-rent", "Miete", "f-contracts")
        val main = share(send())
        main.open("Verträge")
        waitUntil("sub-folders") { main.list().labels() == listOf("Miete") }
        main.onBackPressed()
        // The folder is removed on the backend after the chooser has already stored it as a
        // sub-folder of Verträge.
        backend.removeFolder("f-rent")
        // The stored sub-folder shows first; the server's answer then removes it.
        backend.setDelay("folder/listfolders", 500)
        main.open("Verträge")
        waitUntil("stored sub-folder") { main.list().labels() == listOf("Miete") }
        // The server's later answer empties the list.
        waitUntil("removed") { main.list().labels().isEmpty() }
    }

    @Test
    fun aTapOnAContactListsItsFoldersAndTheUploadGoesIntoOne() {
        val main = share(send())
        // Tapping a contact lists that contact's folders.
        main.open("Carla Meyer")
        waitUntil("Carla's folders") { main.list().labels() == listOf("Steuer Carla") }
        main.open("Steuer Carla")
        main.upload()
        waitUntil("uploaded") { backend.documentsIn("f-carla-tax").isNotEmpty() }
        assertStored("f-carla-tax", "brief.txt")
    }

    @Test
    fun sendMultipleUploadsEveryFileIntoTheRoot() {
        val main = share(sendMultiple("brief.txt", "scan.pdf"))
        main.upload()
        // Without opening a folder, every shared file goes into f-root.
        waitUntil("uploaded") { backend.documentsIn("f-root").size == 2 }
        assertStored("f-root", "brief.txt", "scan.pdf")
    }

    @Test
    fun aFileThatCantBeReadShowsTheErrorAndTheOthersAreUploaded() {
        // weg.txt is not in files, so the provider cannot open it.
        val main = share(sendMultiple("weg.txt", "scan.pdf"))
        val shown = recordSnackbars()
        main.open("Rechnungen")
        main.upload()
        waitUntil("error shown") { app.getString(R.string.FileNotReadable) in shown }
        waitUntil("uploaded") { backend.documentsIn("f-bills").any { it["name"] == "scan.pdf" } }
        assertStored("f-bills", "scan.pdf")
        // The three documents counted here include the folder's others besides scan.pdf.
        assertEquals(3, backend.documentsIn("f-bills").size)
    }
}
