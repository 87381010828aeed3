package web

/**
 * Callbacks of IxdarenWebViewClient into the fragment that owns the WebView.
 */
interface WebViewListener {

    /** A page has finished loading. */
    fun showWebView()

    /** True when the WebView must not load the url itself. */
    fun shouldOverrideUrl(url: String?): Boolean
}
