package de.galdaren.ixdaren.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.android.material.textfield.TextInputEditText

/**
 * A TextInputEditText whose right compound drawable can be tapped.
 */
class DrawableTextInputEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        TextInputEditText(context, attrs) {

    private var rightDrawableClickListener: ((View?) -> Unit)? = null

    fun setOnRightDrawableClickListener(listener: (View?) -> Unit) {
        rightDrawableClickListener = listener
    }

    fun clearText() {
        setText("")
    }

    /**
     * A touch released over the right drawable goes to the listener instead of the text field.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val drawable = compoundDrawables[2]
        val listener = rightDrawableClickListener
        if (drawable != null && listener != null && event.action == MotionEvent.ACTION_UP
                && event.x >= width - paddingRight - drawable.bounds.width()) {
            listener(this)
            return true
        }
        return super.onTouchEvent(event)
    }
}
