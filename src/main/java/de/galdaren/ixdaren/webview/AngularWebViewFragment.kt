/*
 * Shows WebView pages that talk back to the app. loadPage adds AngularJavascriptInterface before
 * the page loads, and the submit action calls the page's IxdarenActions.submit() instead of going
 * back. closeIcon picks either a close icon with its own slide animations, or a back arrow with
 * the parent's transition.
 */
package de.galdaren.ixdaren.webview

import android.os.Bundle
import de.ixdaren.myrbox.R
import com.ncapdevi.fragnav.FragNavTransactionOptions
import web.WebNavigationType

class AngularWebViewFragment : WebViewFragment() {
    var closeIcon = true

    override val navigationIconResId: Int get() {
        return if (closeIcon) R.drawable.ic_vector_close else R.drawable.ic_vector_arrow_back
    }

    override val transactionOptions: FragNavTransactionOptions? get() {
        return if (closeIcon) {
            FragNavTransactionOptions.newBuilder()
                            .customAnimations(R.anim.enter_start, 0, 0, R.anim.pop_exit_start)
                            .build()
        } else {
            super.transactionOptions
        }
    }

    override fun loadPage() {
        with(webView) {
            // Added before super.loadPage starts the load, so the page's scripts find
            // IxdarenAngular on their first run.
            addJavascriptInterface(AngularJavascriptInterface(token, requireActivity(), preferences, api), "IxdarenAngular")
        }

        super.loadPage()
    }

    override fun onComplete() {
        // Submit goes to the page script instead of going back; the page can close itself through
        // IxdarenAngular.closeAngularWebView. The result is ignored.
        webView.evaluateJavascript("IxdarenActions.submit();") {

        }
    }

    companion object {
        fun newInstance(title: String, route: String, webNavigationType: WebNavigationType = WebNavigationType.NONE, closeIcon: Boolean = true, navigationButtonText: String = ""): AngularWebViewFragment {
            val fragment = AngularWebViewFragment()
            val args = Bundle().apply {
                putString("title", title)
                putString("url", route)
                // Stored as an ordinal that WebViewFragment.onCreate turns back with
                // values()[...], so reordering the enum changes the meaning of saved arguments.
                putInt("webNavigationType", webNavigationType.ordinal)
                putBoolean("addAuthorization", true)
                putBoolean("resizeWebView", true)
                putBoolean("clearCookies", true)
                putString("navigationButtonText", navigationButtonText)
            }
            // closeIcon is kept only in the field, not in the arguments, so a fragment the system
            // recreates starts with true.
            fragment.closeIcon = closeIcon
            fragment.arguments = args
            return fragment
        }
    }
}
