/*
 * An alert that tells the user there is no internet connection. Its only button, OK, closes it.
 */
package dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import de.ixdaren.myrbox.R

class NoInternetDialog(context: Context) : AlertDialog(context) {
    init {
        setMessage(context.getString(R.string.NoInternet))
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.OK)) { _, _ -> dismiss() }
    }
}
