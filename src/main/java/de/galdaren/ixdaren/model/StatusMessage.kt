/*
 * Holds a status notice's level, title and optional description, and maps the level to display
 * colors: the background comes from the level, and the text color is picked from that background's
 * luminance.
 */
package de.galdaren.ixdaren.model

import android.content.Context
import androidx.core.content.ContextCompat
import app.util.ColorLuminance
import de.ixdaren.myrbox.R

class StatusMessage @JvmOverloads constructor(var level: String = "info", var title: String = "", var description: String? = null) {

    fun getBackgroundColor(context: Context): Int {
        // Only "warn" and "error" have their own colors; any other level, including the default
        // "info", uses the info color.
        return ContextCompat.getColor(context,
                when (level) {
                    "warn" -> R.color.statusWarnColor
                    "error" -> R.color.statusErrorColor
                    else -> R.color.statusInfoColor
                })
    }

    fun getTextColor(context: Context): Int {
        return ContextCompat.getColor(context, if (ColorLuminance.bgTintRequiresLightText(getBackgroundColor(context)))
            R.color.colorForeground
        else
            R.color.textColorPrimary)
    }
}
