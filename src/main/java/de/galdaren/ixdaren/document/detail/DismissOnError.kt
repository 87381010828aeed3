/*
 * Error callback for a download shown behind a progress dialog. It closes the dialog, prints the
 * stack trace and always shows the generic error snackbar, whatever the throwable.
 */
package de.galdaren.ixdaren.document.detail

import de.galdaren.ixdaren.ui.dialog.DownloadProgressDialog
import de.ixdaren.myrbox.R
import helpers.SnackbarHelper

internal class DismissOnError(private val dialog: DownloadProgressDialog) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        dialog.dismiss()
        throwable.printStackTrace()
        SnackbarHelper.showError(R.string.ErrorOccurred)
    }
}
