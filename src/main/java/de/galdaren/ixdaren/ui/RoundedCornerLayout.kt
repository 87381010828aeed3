package de.galdaren.ixdaren.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import app.docs.types.CornerPosition
import de.ixdaren.myrbox.R

/**
 * A FrameLayout whose background rounds its top corners, its bottom corners or none, so the rows of
 * a block read as one card.
 */
class RoundedCornerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs) {

    // The colour the layout declared; white when it declared none.
    private val fillColor = (background as? ColorDrawable)?.color ?: Color.WHITE

    fun setCorners(position: CornerPosition) {
        val r = resources.getDimension(R.dimen.corner_radius)
        val drawable = GradientDrawable()
        drawable.setColor(fillColor)
        // Pairs of x/y radii: top-left, top-right, bottom-right, bottom-left.
        drawable.cornerRadii = when (position) {
            CornerPosition.TOP -> floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            CornerPosition.BOTTOM -> floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
            else -> FloatArray(8)
        }
        background = drawable
    }
}
