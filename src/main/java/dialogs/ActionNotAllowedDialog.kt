/*
 * An alert that tells the user the action is not allowed. Its single OK button dismisses it, and
 * the message comes from a string resource.
 */
package dialogs

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import de.ixdaren.myrbox.R

class ActionNotAllowedDialog(activity: FragmentActivity) : AlertDialog(activity) {
    init {
        setMessage(activity.getString(R.string.ActionNotAllowed))
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK)) { _, _ -> dismiss() }
    }
}
