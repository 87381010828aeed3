/*
 * Copies a local file into the shared Downloads collection through MediaStore, under a given
 * display name and MIME type.
 */
package storage

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object MediaStoreSaver {

    /**
     * Copies the file into the public Downloads collection (Android Q and later).
     */
    fun save(file: File, context: Context, displayName: String, mimeType: String) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)

        val resolver = context.contentResolver
        // insert returns null when the row cannot be created, and the file is then skipped without
        // an error.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
        // use closes both streams even if the copy throws.
        resolver.openOutputStream(uri)?.use { output ->
            file.inputStream().use { input -> input.copyTo(output) }
        }
    }
}
