package app.util

import androidx.core.graphics.ColorUtils

object ColorLuminance {
  /**
   * Dark backgrounds (luminance below one half) need light text.
   */
  fun bgTintRequiresLightText(color: Int): Boolean {
    return ColorUtils.calculateLuminance(color) < 0.5
  }
}
