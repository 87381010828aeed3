package theme

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorResolver {

    /**
     * The colour as "#RRGGBB", for use in HTML text.
     */
    fun getColor(context: Context, @ColorRes colorRes: Int): String =
            String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(context, colorRes))
}
