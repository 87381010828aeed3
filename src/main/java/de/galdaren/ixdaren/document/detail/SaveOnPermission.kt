/*
 * Receives the answer to the storage permission request that DocumentPreviewFragment.saveDocument
 * makes before Android 10. When the permission is granted, it copies the cached file into the
 * public Downloads folder under the document's name, overwriting any existing file, then shows the
 * fragment's downloaded message. When it is refused, it shows a permission error.
 */
package de.galdaren.ixdaren.document.detail

import android.os.Environment
import de.ixdaren.myrbox.R
import document.Document
import java.io.File
import helpers.SnackbarHelper

internal class SaveOnPermission(
        private val document: Document,
        private val source: File,
        private val fragment: DocumentPreviewFragment
) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            @Suppress("DEPRECATION")
            val downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

            val dest = File(downloadFolder, document.name)
            // The canonical destination must lie inside Downloads. A name such as "../x" resolves
            // outside that folder, so the copy is refused with the generic error.
            if (!dest.canonicalPath.startsWith(downloadFolder.canonicalPath + File.separator)) {
                SnackbarHelper.showError(R.string.ErrorOccurred)
                return
            }
            source.copyTo(dest, true)
            fragment.showDownloadedMessage()
        } else {
            SnackbarHelper.showError(R.string.PermissionRejected)
        }
    }
}
