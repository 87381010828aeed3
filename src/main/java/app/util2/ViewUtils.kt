package app.util2

import android.view.View

fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Call form ViewUtils.setVisible(view, visible), for callers that use it.
 */
object ViewUtils {
    fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)
}
