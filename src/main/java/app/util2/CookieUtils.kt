/*
 * Clears every WebView cookie on the activity's UI thread, ignoring the completion result.
 */
package app.util2

import android.webkit.CookieManager
import androidx.fragment.app.FragmentActivity

fun CookieManager.removeCookies(activity: FragmentActivity) {
    activity.runOnUiThread { removeAllCookies {} }
}
