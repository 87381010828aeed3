/*
 * Base screen that shows one web page in a WebView. onCreate reads the page settings from the
 * arguments and the token from preferences. onCreateView binds the views, sets a toolbar or the
 * Navigator title, then calls loadPage, after clearing cookies when asked. loadPage sets cookies
 * and headers and installs IxdarenWebViewClient with this fragment, which as WebViewListener
 * provides showWebView and shouldOverrideUrl. Subclasses change the behaviour through loadPage,
 * isToolbarMode, shouldOverrideUrl and onComplete.
 */
package de.galdaren.ixdaren.webview

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.net.Uri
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
import helpers.addToDisposables
import io.reactivex.android.schedulers.AndroidSchedulers
import navigation.Navigator
import okhttp3.Response
import security.SecurityUtils
import app.util2.ViewUtils
import web.WebNavigationType
import web.WebViewListener

open class WebViewFragment : BaseFragment(), WebViewListener {

    @BindView(R.id.webView)
    lateinit var webView: WebView
    @BindView(R.id.progress)
    lateinit var progress: ProgressBar
    @BindView(R.id.toolbar)
    lateinit var toolbar: Toolbar
    @BindView(R.id.bottomBar)
    lateinit var bottomBar: RelativeLayout
    @BindView(R.id.navigationButton)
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
    private var isOidcLogin: Boolean = false
    var token = ""
        private set

    /**
     * Every load first sets sb-closed=true on the API base route, then the cookieMap entries,
     * before the WebView gets JavaScript, DOM storage and its client.
     */
    @SuppressLint("SetJavaScriptEnabled")
    open fun loadPage() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setCookie(api.createRouteWithBaseUrl(activity), "sb-closed=true;")

        cookieMap?.forEach {
            cookieManager.setCookie(it.key, it.value)
        }

        with(webView) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            webViewClient = IxdarenWebViewClient(this@WebViewFragment, api.isAvoidSslChecks)

            // url comes from the arguments; a missing "url" throws here.
            val pageUrl = this@WebViewFragment.url!!
            if (addAuthorization) {
                // The token goes both as the raw Authorization header and as a Cookie header, e.g.
                // token abc gives "token=abc".
                loadUrl(pageUrl, mapOf("Authorization" to token, "Cookie" to String.format("token=%s", token)))
            } else {
                loadUrl(pageUrl)
            }
        }
    }

    /**
     * Subclasses return true to get this fragment's own toolbar with a close icon and the title,
     * instead of the Navigator title.
     */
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
                // mutate gives this drawable its own state, so the tint does not change other
                // users of the same icon.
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

        if (clearCookies) {
            // removeAllCookies finishes asynchronously, so loading in its callback keeps the
            // clearing from running after loadPage has set the new cookies or started the page.
            CookieManager.getInstance().removeAllCookies {
                loadPage()
            }
        } else {
            loadPage()
        }

        ViewUtils.setVisible(bottomBar, webNavigationType == WebNavigationType.BOTTOM_BAR)

        when {
            // Navigator supplies the forward title, which becomes the submit item's text;
            // invalidateOptionsMenu makes onPrepareOptionsMenu show it.
            webNavigationType == WebNavigationType.NAVIGATION_BAR -> {
                Navigator.observeNavigationTitle { title ->
                    navigationButtonText = title
                    if (activity != null) {
                        activity.invalidateOptionsMenu()
                    }
                }
            }
            // An empty text keeps the button's text from the layout.
            webNavigationType == WebNavigationType.BOTTOM_BAR -> if (navigationButtonText.isNotEmpty()) {
                navigationButton.text = navigationButtonText
            }
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MainApplication.getInstance().getAppComponent().inject(this)
        url = arguments?.getString("url")
        title = arguments?.getString("title")
        // The int is an ordinal of WebNavigationType; a missing key reads as 0, and a number past
        // the last constant throws.
        webNavigationType = WebNavigationType.values()[arguments?.getInt("webNavigationType") ?: 0]
        addAuthorization = arguments?.getBoolean("addAuthorization") ?: true
        resizeWebView = arguments?.getBoolean("resizeWebView") ?: false
        clearCookies = arguments?.getBoolean("clearCookies") ?: false
        showRefresh = arguments?.getBoolean("showRefresh") ?: false
        navigationButtonText = arguments?.getString("navigationButtonText") ?: ""
        isOidcLogin = arguments?.getBoolean("isOidcLogin") ?: false

        // Only newInstanceForResponse puts this entry; otherwise it stays null and loadPage sets
        // no extra cookies.
        @Suppress("UNCHECKED_CAST")
        cookieMap = arguments?.getSerializable("cookieMapKey") as HashMap<String, String>?

        token = preferences.getString("Token", "")!!

        // Resize mode lets the page shrink above the keyboard; onDestroy puts the window back to
        // ADJUST_NOTHING.
        if (resizeWebView && activity != null) {
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }

        // The options menu, with submit and refresh, exists only for NAVIGATION_BAR.
        if (webNavigationType == WebNavigationType.NAVIGATION_BAR) {
            setHasOptionsMenu(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (resizeWebView && activity != null) {
            requireActivity().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }
    }

    override fun hidesActionBar(): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Submit runs onComplete and consumes the click; refresh reloads and then still goes to
        // the superclass.
        if (item.itemId == R.id.menu_submit) {
            onComplete()
            return true
        } else if (item.itemId == R.id.menu_refresh) {
            reloadWebView()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val submitItem = menu.findItem(R.id.menu_submit)
        val refreshItem = menu.findItem(R.id.menu_refresh)

        // Submit shows only once a forward text is known, and its title is that text.
        submitItem.isVisible = navigationButtonText.isNotEmpty()
        submitItem.title = navigationButtonText
        refreshItem.isVisible = showRefresh
    }

    /**
     * For a web login, each call also checks whether the token cookie is there yet.
     */
    override fun showWebView() {
        ViewUtils.setVisible(webView, true)
        ViewUtils.setVisible(progress, false)
        if (isOidcLogin) {
            storeOidcToken()
        }
    }

    /**
     * The web login ends when the app's own host has set its "token" cookie: the token and the
     * profile are stored like a password login's, and the main screen opens.
     */
    private fun storeOidcToken() {
        // E.g. "sb-closed=true; token=abc" splits into two parts, trims them and gives "abc".
        // Without a token cookie nothing is stored, and a later showWebView tries again.
        val token = CookieManager.getInstance().getCookie(api.createRouteWithBaseUrl(activity))?.split(";")
                ?.map { it.trim() }?.firstOrNull { it.startsWith("token=") }?.substringAfter("token=")
        if (!token.isNullOrEmpty()) {
            preferences.putString("Token", token)
            preferences.putBoolean("IsOidcLogin", true)
            // The profile is stored before the main screen opens; an error is only printed and no
            // navigation happens.
            ixdarenClient.getProfile()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        preferences.putObject("Profile", it)
                        Navigator.navigateToMain()
                    }, { it.printStackTrace() }).addToDisposables()
        }
    }

    override fun shouldOverrideUrl(url: String?): Boolean {
        // Matched on the URL's path, so a path or query that only contains one of these elsewhere
        // does not count. Every other URL goes to SecurityUtils.openExternalUrl and returns true.
        val uri = Uri.parse(url ?: "")
        val path = uri.path ?: ""
        // Returning false lets the WebView load these itself. E.g. /login?next=/home stays in the
        // WebView, while /login with no query opens outside.
        if (url == null || (path == "/login" && uri.query?.startsWith("next=") == true) ||
                path.startsWith("/identity/oidc") ||
                path.startsWith("/identity/credentials/two-factor-auth/success") ||
                path.startsWith("/auth/")) {
            return false
        }

        // Without an activity the URL is not opened but still counts as handled.
        activity?.let {
            SecurityUtils.openExternalUrl(url, it)
        }

        return true
    }

    /**
     * Bound to the bottom bar button and called by the submit menu item; by default it leaves the
     * page by pressing back.
     */
    @OnClick(R.id.navigationButton)
    open fun onComplete() {
        activity?.onBackPressed()
    }

    protected open fun reloadWebView() {
        webView.reload()
    }

    companion object {
        /**
         * webNavigationType is a WebNavigationType ordinal; clearCookies and showRefresh are not
         * set, so onCreate reads them as false.
         */
        fun newInstance(title: String, url: String, addAuthorization: Boolean = true, resizeWebView: Boolean = true, webNavigationType: Int = 0, isOidcLogin: Boolean = false): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle().apply {
                putString("title", title)
                putString("url", url)
                putBoolean("addAuthorization", addAuthorization)
                putBoolean("resizeWebView", resizeWebView)
                putInt("webNavigationType", webNavigationType)
                putBoolean("isOidcLogin", isOidcLogin)
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * Continues a login the server answered with a redirect: the page is the Location, and the
         * Set-Cookie headers of the answer go along as cookieMapKey (page url -> cookie). The
         * cookie name is added to the url as fragment so several cookies get distinct keys;
         * CookieManager ignores it.
         */
        fun newInstanceForResponse(response: Response?, title: String, loginName: String, password: String, webNavigationType: Int, isOidcLogin: Boolean = false): WebViewFragment {
            val url = response?.header("Location") ?: ""
            val cookieMap = HashMap<String, String>()
            response?.headers("Set-Cookie")?.forEach {
                // E.g. Location "/p" with the header "sid=1; Path=/" gives the key "/p#sid" and
                // the whole header as the value.
                cookieMap["$url#" + it.substringBefore("=")] = it
            }
            // No Authorization: there is no token yet, and its Cookie header would hide these cookies.
            val fragment = newInstance(title, url, addAuthorization = false, webNavigationType = webNavigationType, isOidcLogin = isOidcLogin)
            // arguments was just set by newInstance, so the cookie map is added to that same
            // Bundle.
            fragment.arguments?.putSerializable("cookieMapKey", cookieMap)
            return fragment
        }
    }
}
