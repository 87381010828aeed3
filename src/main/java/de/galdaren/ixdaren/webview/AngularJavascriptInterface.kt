/*
 * Holds methods that page JavaScript can call on the app side; AngularWebViewFragment registers an
 * instance as IxdarenAngular. The page reads its setup from getAppConfig, opens further pages,
 * closes itself, sets the forward button text and reports new credentials. WebView calls these
 * methods on a background thread, so back presses and preference writes are posted to the main
 * thread through mainHandler.
 */
package de.galdaren.ixdaren.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.fragment.app.FragmentActivity
import de.galdaren.ixdaren.network.API
import navigation.Navigator
import helpers.SnackbarHelper
import org.json.JSONObject
import security.SecurityUtils
import settings.AppPreferences
import app.util2.KeyboardUtils
import web.WebNavigationType
import java.util.Locale

class AngularJavascriptInterface(
    private val token: String,
    private val activity: FragmentActivity,
    private val preferences: AppPreferences,
    private val api: API
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun getAppConfig(): String {
        val config = JSONObject()

        config.put("token", token)
        config.put("isFooterHidden", true)
        config.put("isMobile", true)
        // Two-letter language of the device locale, e.g. "de".
        config.put("language", Locale.getDefault().language)


        return config.toString()
    }

    @JavascriptInterface
    fun openAngularWebView(form: String?) {
        // A null form does nothing; the JSON must hold path, title and submitButtonTitle, or
        // getString throws JSONException. The path is joined to the API base URL and opened with a
        // bottom bar and a back arrow.
        form?.let { json ->
            JSONObject(json).let {
                val path = it.getString("path")
                val route = api.createRouteWithBaseUrl(activity, path)
                val title = it.getString("title")
                val submitButtonText = it.getString("submitButtonTitle")
                Navigator.showFragment(AngularWebViewFragment.newInstance(title, route, WebNavigationType.BOTTOM_BAR, false, submitButtonText))
            }
        }
    }

    @JavascriptInterface
    fun closeAngularWebView() {
        mainHandler.post {
            activity.onBackPressed()
        }
    }

    @JavascriptInterface
    fun closeAngularWebView(snackbarMessage: String?) {
        // The keyboard is hidden before the back press is posted, and the snackbar is requested
        // right away.
        KeyboardUtils.hideKeyboard(activity)
        mainHandler.post {
            activity.onBackPressed()
        }

        snackbarMessage?.let {
            SnackbarHelper.showSnackbar(it)
        }
    }

    @JavascriptInterface
    fun setForwardNavigationButtonText(navigationItemTitle: String?) {
        Navigator.setForwardNavigationButtonText(navigationItemTitle ?: "")
    }

    @JavascriptInterface
    fun updateUsername(username: String) {
        mainHandler.post {
            preferences.putString("Username", username)
        }
    }

    @JavascriptInterface
    fun updatePassword(password: String) {
        // Only the hash of the password is stored.
        mainHandler.post {
            preferences.putString("Password", SecurityUtils.hash(password))
        }
    }
}
