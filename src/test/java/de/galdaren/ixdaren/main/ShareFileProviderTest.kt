/*
 * Reads and writes ShareFileProvider through the app's ContentResolver, after writing files into
 * filesDir. A bare URI holding only a file name is expected to fall back to that name and a
 * generic type. A missing file is expected to give an empty cursor and FileNotFoundException.
 * Paths leaving filesDir, and any write call, are expected to throw.
 */
package de.galdaren.ixdaren.main

import android.content.ContentValues
import android.net.Uri
import de.galdaren.ixdaren.provider.ShareFileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

/** ShareFileProvider through a ContentResolver, as the apps it shares with reach it. */
@RunWith(RobolectricTestRunner::class)
class ShareFileProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val bare = Uri.parse("content://de.ixdaren.myrbox.files/d-7_0")

    @Test
    fun aUriWithoutNameAndTypeFallsBackToFileNameAndOctetStream() {
        File(app.filesDir, "d-7_0").writeText("Brief")
        assertEquals("application/octet-stream", resolver.getType(bare))
        resolver.query(bare, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The document id is the file name without its _0 suffix.
            assertEquals("d-7", it.getString(it.getColumnIndex("document_id")))
            assertEquals("d-7_0", it.getString(it.getColumnIndex("_display_name")))
            assertEquals("application/octet-stream", it.getString(it.getColumnIndex("mime_type")))
            // Five is the byte length of Brief.
            assertEquals(5L, it.getLong(it.getColumnIndex("_size")))
        }
        // This URI carries a name and a type, but no file is written for it.
        val missing = ShareFileProvider.buildFileUri("d-8_0", "Fehlt", "text/plain")
        resolver.query(missing, null, null, null, null)!!.use { assertFalse(it.moveToFirst()) }
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(missing) }
    }

    @Test
    fun refusesWritesAndFilesOutsideFilesDir() {
        File(app.filesDir, "d-7_0").writeText("Brief")
        assertArrayEquals("Brief".toByteArray(), resolver.openInputStream(bare)!!.use { it.readBytes() })
        File(app.filesDir.parentFile, "secret.txt").writeText("geheim")
        // The .. segment points at the file in filesDir's parent that was written just above.
        val outside = Uri.parse("content://de.ixdaren.myrbox.files/../secret.txt")
        assertThrows(IllegalArgumentException::class.java) { resolver.openInputStream(outside) }

        // RuntimeException covers any unchecked exception type the provider throws for writes.
        assertThrows(RuntimeException::class.java) { resolver.insert(bare, ContentValues()) }
        assertThrows(RuntimeException::class.java) { resolver.update(bare, ContentValues(), null, null) }
        assertThrows(RuntimeException::class.java) { resolver.delete(bare, null, null) }
    }
}
