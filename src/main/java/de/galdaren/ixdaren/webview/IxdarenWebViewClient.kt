package de.galdaren.ixdaren.webview

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import web.WebViewListener

/**
 * Hands URL decisions and the end of each page load to the listener. With avoidSslChecks (the
 * staging and dev servers) pages load despite certificate errors.
 */
class IxdarenWebViewClient(private val listener: WebViewListener, private val avoidSslChecks: Boolean) : WebViewClient() {

    // The WebResourceRequest variant of the base class delegates to this one.
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        return listener.shouldOverrideUrl(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        listener.showWebView()
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        if (avoidSslChecks) {
            handler.proceed()
        } else {
            super.onReceivedSslError(view, handler, error)
        }
    }
}
