package de.galdaren.ixdaren.webview

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.base.BaseFragment
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import de.galdaren.ixdaren.MainApplication
import de.ixdaren.myrbox.R
import navigation.Navigator
import security.SecurityUtils
import app.util2.ViewUtils
import web.WebNavigationType
import web.WebViewListener

open class WebViewFragment : BaseFragment(), WebViewListener {

    @BindView
    lateinit var webView: WebView
    @BindView
    lateinit var progress: ProgressBar
    @BindView
    lateinit var toolbar: Toolbar
    @BindView
    lateinit var bottomBar: RelativeLayout
    @BindView
    lateinit var navigationButton: TextView
    var url: String? = null
        private set
    private var title: String? = null
    private var webNavigationType = WebNavigationType.NONE
    private var addAuthorization: Boolean = true
    private var resizeWebView: Boolean = false
    private var clearCookies: Boolean = false
    private var showRefresh: Boolean = false
    private var navigationButtonText: String = ""
    private var cookieMap: HashMap<String, String>? = null
    var token = ""
        private set

    @SuppressLint("SetJavaScriptEnabled")
    open fun loadPage() {
        val cookieManager = CookieManager.getInstance()
        // Set before any page cookies and before loading, so the first request already carries it.
        cookieManager.setCookie(api.createRouteWithBaseUrl(activity), "sb-closed=true;")

        cookieMap?.forEach {
            cookieManager.setCookie(it.key, it.value)
        }

        with(webView) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            webViewClient = IxdarenWebViewClient(this@WebViewFragment, api.isAvoidSslChecks())

            // Throws if the fragment was created without a "url" argument.
            val pageUrl = this@WebViewFragment.url!!
            if (addAuthorization) {
                // The token is sent twice, as the Authorization header and as a cookie; a token
                // "abc" gives "token=abc".
                loadUrl(pageUrl, mapOf("Authorization" to token, "Cookie" to String.format("token=%s", token)))
            } else {
                loadUrl(pageUrl)
            }
        }
    }

    open fun isToolbarMode(): Boolean {
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_web_navigation, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        ButterKnife.bind(this, view)

        val activity = activity

        if (isToolbarMode() && activity is AppCompatActivity) {
            ViewUtils.setVisible(toolbar, true)
            val navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_vector_close)
            if (navigationIcon != null) {
                // mutate() keeps the tint from changing other users of the same drawable resource.
                navigationIcon.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.textColorPrimary), PorterDuff.Mode.SRC_IN)
                toolbar.navigationIcon = navigationIcon
            }

            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.also {
                it.title = title
                it.setDisplayHomeAsUpEnabled(true)
            }
        } else {
            Navigator.setTitle(title)
        }

        // Clearing runs asynchronously, so loadPage waits for its callback. Calling it directly
        // would let the clear wipe the cookies it just set.
        if (clearCookies) {
            CookieManager.getInstance().removeAllCookies {
                loadPage()
            }
        } else {
            loadPage()
        }

        ViewUtils.setVisible(bottomBar, webNavigationType == WebNavigationType.BOTTOM_BAR)

        when {
            webNavigationType == WebNavigationType.NAVIGATION_BAR -> {
                // Each new title refreshes the menu so onPrepareOptionsMenu shows or hides the
                // submit item.
                Navigator.observeNavigationTitle { title ->
                    navigationButtonText = title
                    if (activity != null) {
                        activity.invalidateOptionsMenu()
                    }
                }
            }
            // An empty text leaves the button's layout text unchanged.
            webNavigationType == WebNavigationType.BOTTOM_BAR -> if (navigationButtonText.isNotEmpty()) {
                navigationButton.text = navigationButtonText
            }
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MainApplication.instance().component().inject(this)
        url = arguments?.getString("url")
        title = arguments?.getString("title")
        // A missing key reads as 0, so the first enum constant is used.
        webNavigationType = WebNavigationType.values()[arguments?.getInt("webNavigationType") ?: 0]
        // Bundle.getBoolean returns false for a missing key, so these defaults apply only when
        // there are no arguments at all.
        addAuthorization = arguments?.getBoolean("addAuthorization") ?: true
        resizeWebView = arguments?.getBoolean("resizeWebView") ?: false
        clearCookies = arguments?.getBoolean("clearCookies") ?: false
        showRefresh = arguments?.getBoolean("showRefresh") ?: false
        navigationButtonText = arguments?.getString("navigationButtonText") ?: ""

        @Suppress("UNCHECKED_CAST")
        cookieMap = arguments?.getSerializable("cookieMapKey") as HashMap<String, String>?

        token = preferences.getString("Token", "")!!

        if (resizeWebView && activity != null) {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }

        if (webNavigationType == WebNavigationType.NAVIGATION_BAR) {
            // The menu exists only in NAVIGATION_BAR mode, which onPrepareOptionsMenu relies on
            // when it uses findItem results without null checks.
            setHasOptionsMenu(true)
        }
    }

    override fun onResume() {
        super.onResume()
        if (resizeWebView && activity != null) {
            requireActivity().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }
    }

    override fun hidesActionBar(): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_submit) {
            onComplete()
            return true
        } else if (item.itemId == R.id.menu_refresh) {
            // Refresh falls through and returns the superclass result.
            reloadWebView()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val submitItem = menu.findItem(R.id.menu_submit)
        val refreshItem = menu.findItem(R.id.menu_refresh)

        submitItem.isVisible = navigationButtonText.isNotEmpty()
        submitItem.title = navigationButtonText
        refreshItem.isVisible = showRefresh
    }

    override fun showWebView() {
        ViewUtils.setVisible(webView, true)
        ViewUtils.setVisible(progress, false)
    }

    override fun shouldOverrideUrl(url: String?): Boolean {
        // Substring matches, so a URL with any of these paths anywhere, even in its query, returns
        // false. Every other URL goes to SecurityUtils.openExternalUrl and returns true.
        if (url == null || url.contains("/login?next=") ||
                url.contains("/identity/oidc") ||
                url.contains("/identity/credentials/two-factor-auth/success") ||
                url.contains("/auth/")) {
            return false
        }

        activity?.let {
            SecurityUtils.openExternalUrl(url, it)
        }

        return true
    }

    @OnClick
    open fun onComplete() {
        activity?.onBackPressed()
    }

    protected open fun reloadWebView() {
        webView.reload()
    }

    companion object {
        fun newInstance(title: String, url: String, addAuthorization: Boolean = true, resizeWebView: Boolean = true): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle().apply {
                putString("title", title)
                putString("url", url)
                putBoolean("addAuthorization", addAuthorization)
                putBoolean("resizeWebView", resizeWebView)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
