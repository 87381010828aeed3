/*
 * Hides or shows the soft keyboard for an activity through InputMethodManager, aimed at the
 * currently focused view.
 */
package app.util2

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.hideKeyboard() {
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(
        (this.currentFocus ?: View(this)).windowToken,
        InputMethodManager.RESULT_UNCHANGED_SHOWN
    )
}

fun FragmentActivity.showKeyboard() {
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(
        this.currentFocus ?: View(this),
        InputMethodManager.RESULT_UNCHANGED_SHOWN
    )
}

/**
 * Call forms KeyboardUtils.hideKeyboard(activity) / showKeyboard(activity), for callers that use them.
 */
object KeyboardUtils {
    fun hideKeyboard(activity: FragmentActivity) = activity.hideKeyboard()

    fun showKeyboard(activity: FragmentActivity) = activity.showKeyboard()
}
