/*
 * Shared helpers and four Robolectric test classes for the lock screen, the terms screen, the info
 * tab and the app's web pages. mainScreen logs in and launches whatever StartActivity started, and
 * infoTab switches the bottom navigation to the info tab. open, back and click each act and then
 * settle the main looper, so topFragment afterwards sees the result. showsText searches the whole
 * view tree that all flattens. The test classes combine these with the backend's flags, shared
 * preferences, and shadows of WebView, the package manager, and the connectivity and biometric
 * services.
 */
package de.galdaren.ixdaren.screens

import android.app.Activity
import android.app.AlertDialog
import android.content.*
import android.content.pm.*
import android.hardware.biometrics.BiometricManager
import android.net.*
import android.view.*
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.*
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.textfield.TextInputLayout
import de.galdaren.ixdaren.*
import de.galdaren.ixdaren.info.InfoFragment
import de.galdaren.ixdaren.login.*
import de.galdaren.ixdaren.tac.*
import de.galdaren.ixdaren.webview.*
import de.ixdaren.myrbox.R
import navigation.Navigator
import org.json.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import security.SecurityUtils
import testutil.AppTest
import testutil.settle
import testutil.view
import web.WebNavigationType
import java.util.Locale

/**
 * Base address of the app's web pages; the tests build expected URLs from it.
 */
const val SITE = "https://app.docvault.example"

/** Starts the app logged in; StartActivity hands on to MainActivity. */
fun AppTest.mainScreen(user: String = "anna", password: String = "anna-pass-1"): MainActivity {
    loggedIn(user, password)
    startApp()
    // The !! fails the test if StartActivity started nothing.
    return launch(nextStarted()!!)
}

fun AppTest.infoTab(): MainActivity {
    val main = mainScreen()
    main.bottomNavigation.selectedItemId = R.id.nav_info
    waitUntil("info tab") { main.topFragment() is InfoFragment }
    return main
}

/**
 * click settles first, so topFragment already sees the fragment the button opened.
 */
fun MainActivity.open(button: Int): Fragment = view<View>(button).click().let { topFragment() }

/**
 * Settles so the back navigation has finished before the caller checks the screen.
 */
fun MainActivity.back() = onBackPressed().also { settle() }

/**
 * Clicks, then lets the main looper run. ButterKnife's click debounce is static and re-enables itself on the main
 * looper, so a test that ended right after a click leaves it off: it is switched on first.
 */
fun View.click() {
    butterknife.internal.DebouncingOnClickListener::class.java.getDeclaredField("enabled").apply { isAccessible = true }.setBoolean(null, true)
    performClick()
    settle()
}

/**
 * Depth-first, with the root first, then each child's subtree in child order.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())

/**
 * Only shown text views count, and a partial match is enough.
 */
fun Activity.showsText(text: String) = window.decorView.all().any { it is TextView && it.isShown && it.text.contains(text) }

/**
 * Fragments without a view are skipped; last throws if none has one.
 */
fun FragmentActivity.topFragment() = supportFragmentManager.fragments.last { it.view != null }

@RunWith(RobolectricTestRunner::class)
class LockScreenTest : AppTest() {

    /** With the lock screen on, leaving main and coming back starts the lock screen. */
    private fun lockScreenFromMain(biometrics: Boolean = false): LockScreenActivity {
        // Set before anything is started, so the lock screen finds the biometric state already in
        // place.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(biometrics)
        loggedIn()
        prefs().edit().putBoolean("IsLockScreenEnabled", true).commit()
        startApp()
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted()).setup()
        // Drains every intent queued so far, so the next one read comes from the pause and resume.
        while (nextStarted() != null) Unit
        main.pause().resume()
        return launch(nextStarted()!!.also { assertEquals(LockScreenActivity::class.java.name, it.component!!.className) })
    }

    private fun LockScreenActivity.field() = view<TextInputLayout>(R.id.passwordInputLayout)

    private fun LockScreenActivity.enter(password: String): String {
        field().editText!!.setText(password)
        view<View>(R.id.unlockButton).click()
        // Returns the field's error as text after the click; toString gives the string null if no
        // error is set.
        return field().error.toString()
    }

    @Test
    fun rightPasswordUnlocksAfterAMissAndBackIsHeldUntilThen() {
        val lock = lockScreenFromMain()
        // No biometric hardware: no fingerprint drawable.
        assertTrue(lock.field().editText!!.compoundDrawables.all { it == null })
        // Back is held: the lock screen does not finish while it is still locked.
        lock.onBackPressed()
        assertFalse(lock.isFinishing)
        // One miss leaves four tries, so five misses are allowed in all, and the count is stored
        // as 1.
        assertEquals("Wrong password. 4 tries left.", lock.enter("wrong"))
        assertEquals(1, prefs().getInt("PasswordRetryCount", 0))
        lock.enter("anna-pass-1")
        assertTrue(lock.isFinishing)
        // Unlocking removes the stored count rather than setting it to zero.
        assertFalse(prefs().contains("PasswordRetryCount"))
    }

    @Test
    fun retryCountSurvivesRestartAndTheFifthMissLogsOut() {
        val lock = lockScreenFromMain()
        // Three misses store a count of 3 without a logout dialog.
        repeat(3) { lock.enter("wrong") }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // TACActivity skips the first return after its creation, then starts the lock screen as main does.
        val tac = Robolectric.buildActivity(TACActivity::class.java).setup().pause().resume()
        assertNull(nextStarted())
        // The second return starts a fresh lock screen, which reads the stored 3: the fourth miss
        // leaves 1 try and the fifth brings the logout dialog.
        val again = launch<LockScreenActivity>(tac.pause().resume().let { nextStarted()!! })
        assertEquals("Wrong password. 1 tries left.", again.enter("wrong"))
        again.enter("wrong")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.UserWasLoggedOutTitle), shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).click()
        // Logout is seen through the token leaving preferences; StartActivity is started
        // afterwards.
        waitUntil("logged out") { !prefs().contains("Token") }
        assertEquals(StartActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun biometricPromptUnlocksWhereAvailable() {
        val lock = lockScreenFromMain(biometrics = true)
        // Index 2 is the right-hand drawable, where the fingerprint icon shows when biometrics are
        // available.
        assertNotNull(lock.field().editText!!.compoundDrawables[2])
        // An unrecognised biometric keeps the screen locked.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        settle()
        assertFalse(lock.isFinishing)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil("unlocked") { lock.isFinishing }
    }
}

@RunWith(RobolectricTestRunner::class)
class TermsTest : AppTest() {

    /** Ben has not accepted the terms: main's calls answer terms-not-accepted, and the client starts TACActivity. */
    private fun termsFromMain(): TACActivity {
        mainScreen("ben", "ben-pass-2")
        var tac: Intent? = null
        waitUntil("terms screen started") {
            // nextStarted drains other intents, so the elvis fallback keeps the first terms intent
            // found.
            tac = nextStarted()?.takeIf { it.component?.className == TACActivity::class.java.name } ?: tac
            tac != null
        }
        return launch(tac!!)
    }

    private fun TACActivity.termsHtml() = shadowOf(view<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data

    /**
     * Runs after every test, so a test that turned the failure on cannot leave it on.
     */
    @After
    fun serveAgain() = backend.setFailing("tenant/details", false)

    @Test
    fun businessTermsLoadAndAcceptOpensMain() {
        val tac = termsFromMain()
        waitUntil("terms text") { tac.termsHtml() != null }
        // Ben's account is a business one; branding puts the short description in front.
        assertTrue(tac.termsHtml()!!.startsWith(tac.getString(R.string.LoginDescriptionShort)))
        assertTrue(tac.termsHtml()!!.contains("Bedingungen für Geschäftskunden."))
        assertEquals(tac.getString(R.string.AcceptTAC), tac.supportActionBar!!.title)
        // Back does not leave the terms screen before the terms are accepted.
        tac.onBackPressed()
        assertFalse(tac.isFinishing)
        tac.view<View>(R.id.acceptButton).click()
        waitUntil("main opened") { tac.isFinishing }
        // The backend records the acceptance, and MainActivity is started next.
        assertTrue(backend.termsAccepted("ben"))
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun failingCallOffersRetryAndLogoutLogsOut() {
        // Failing before launch makes the first terms load fail, so the screen offers Retry.
        backend.setFailing("tenant/details", true)
        val tac = termsFromMain()
        waitUntil("retry offered") { tac.showsText(tac.getString(R.string.Retry)) }
        assertTrue(tac.showsText(tac.getString(R.string.ErrorOccurred)))
        backend.setFailing("tenant/details", false)
        // The snackbar's action is the Retry button; by now the backend serves again.
        tac.view<View>(snackbar_action).click()
        waitUntil("terms text after retry") { tac.termsHtml() != null }
        tac.view<View>(R.id.logoutButton).click()
        waitUntil("logged out") { !prefs().contains("Token") }
        assertEquals(StartActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class InfoTest : AppTest() {

    @Test
    fun imprintPrivacyTermsAndLicencesOpenFromTheInfoTab() {
        val main = infoTab()
        // open returns the top fragment, here a WebViewFragment whose url is built from SITE.
        assertEquals("$SITE/legal/imprint", (main.open(R.id.imprintButton) as WebViewFragment).url)
        assertEquals(main.getString(R.string.Imprint), main.supportActionBar!!.title)
        main.back()
        assertEquals("$SITE/legal/privacypolicy", (main.open(R.id.privacyButton) as WebViewFragment).url)
        main.back()
        // showTACWebsite is false: the terms open read-only in TACFragment, with Anna's private text.
        val terms = (main.open(R.id.termsButton) as TACFragment).requireView()
        // In this read-only mode the interaction container is hidden.
        assertFalse(terms.findViewById<View>(R.id.userInteractionContainer)!!.isShown)
        val web = shadowOf(terms.findViewById<WebView>(R.id.webView))
        waitUntil("terms text") { web.lastLoadDataWithBaseURL?.data?.contains("Bedingungen für Privatkunden.") == true }
        main.back()
        main.open(R.id.openSourceButton)
        // The open-source button starts the licence list, which is launched here to check its
        // title.
        assertEquals(main.getString(R.string.Opensource), launch<OssLicensesMenuActivity>(nextStarted()!!).title)
    }

    @Test
    fun offlineImprintShowsNoInternet() {
        val main = infoTab()
        // With no active network the imprint does not open: the info tab stays on top and shows
        // the no-internet text.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(main.open(R.id.imprintButton) is InfoFragment)
        waitUntil("no internet") { main.showsText(main.getString(R.string.NoInternet)) }
    }
}

@RunWith(RobolectricTestRunner::class)
class WebViewTest : AppTest() {

    /**
     * Calls the page's client directly; true means the WebView does not load the URL itself.
     */
    private fun WebViewFragment.overrides(url: String) = webView.webViewClient.shouldOverrideUrlLoading(webView, url)

    private fun MainActivity.show(page: AngularWebViewFragment): AngularWebViewFragment {
        Navigator.navigateTo(page)
        // Waits until the page is on top and its WebView has loaded a URL.
        waitUntil("page loaded") { topFragment() === page && shadowOf(page.webView).lastLoadedUrl != null }
        return page
    }

    /**
     * The JavaScript interface registered under IxdarenAngular, reached the way the page's scripts
     * reach it.
     */
    private fun AngularWebViewFragment.bridge() = shadowOf(webView).getJavascriptInterface("IxdarenAngular") as AngularJavascriptInterface

    @Test
    fun imprintLoadsWithTokenAndKeepsOnlyItsOwnUrls() {
        val main = infoTab()
        val web = main.open(R.id.imprintButton) as WebViewFragment
        val token = prefs().getString("Token", null)
        assertEquals(web.url, shadowOf(web.webView).lastLoadedUrl)
        // The token is sent both as the Authorization header and as a token cookie.
        assertEquals(mapOf("Authorization" to token, "Cookie" to "token=$token"), shadowOf(web.webView).lastAdditionalHttpHeaders)
        assertFalse(web.bottomBar.isShown)
        // Finishing the page by hand shows the WebView and hides the progress indicator.
        web.webView.webViewClient.onPageFinished(web.webView, web.url)
        assertTrue(web.webView.isShown && !web.progress.isShown)
        // These paths on the app's own site return false, so they load inside the WebView.
        for (own in listOf("/login?next=/a", "/identity/oidc", "/identity/credentials/two-factor-auth/success", "/auth/x")) {
            assertFalse(own, web.overrides(SITE + own))
        }
        // Those paths count only as the path itself, not anywhere in a foreign page's path or query.
        assertTrue(web.overrides("https://example.org/page?r=/auth/x"))
        assertTrue(web.overrides("https://example.org/x/identity/oidc"))
        // Any other address opens outside the app.
        val other = Uri.parse("https://example.org/page")
        // Registers an activity for the VIEW intent, so the outside open resolves and is recorded
        // as started.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, other),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "B" } })
        assertTrue(web.overrides(other.toString()))
        assertEquals(other, nextStarted()!!.data)
        // The page resizes for the keyboard while it is shown, and no longer once it is closed.
        fun adjust() = main.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust())
        main.back()
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, adjust())
    }

    @Test
    fun registerPageStaysOnAccountPagesAndLoginOrLogoutGoBack() {
        val start = startApp()
        // Each call presses register again and returns the new account page.
        fun register() = start.view<View>(R.id.registerButton).click().let { start.topFragment() as AccountWebViewFragment }
        val web = register()
        assertEquals("$SITE/account/register", shadowOf(web.webView).lastLoadedUrl)
        // The register page is loaded without auth headers, as no one is logged in.
        assertTrue(shadowOf(web.webView).lastAdditionalHttpHeaders.isNullOrEmpty())
        assertEquals(start.getString(R.string.Register), start.supportActionBar!!.title)
        assertFalse(web.overrides("$SITE/account/register/success?next=/login"))
        assertFalse(web.overrides("$SITE/account/activate"))
        // Settling before the check shows that the account pages did not navigate away.
        settle()
        assertSame(web, start.topFragment())
        // A logout URL is overridden and takes the start screen back to the login fragment; a
        // plain login URL on a fresh register page does the same.
        assertTrue(web.overrides("$SITE/logout?next=/login?next=/services"))
        settle()
        assertTrue(start.topFragment() is LoginFragment)
        assertTrue(register().overrides("$SITE/login"))
        settle()
        assertTrue(start.topFragment() is LoginFragment)
    }

    @Test
    fun angularPageTalksToTheAppThroughItsBridge() {
        val main = mainScreen()
        val page = main.show(AngularWebViewFragment.newInstance("Konto", "$SITE/account"))
        val bridge = page.bridge()
        // getAppConfig answers with a JSON string carrying the token, the language and two flags,
        // all checked in one list.
        val config = JSONObject(bridge.getAppConfig())
        assertEquals(listOf(prefs().getString("Token", null), Locale.getDefault().language, true, true),
                listOf(config["token"], config["language"], config["isMobile"], config["isFooterHidden"]))

        // A null argument is ignored without an exception, while JSON lacking the title is
        // expected to throw JSONException.
        bridge.openAngularWebView(null)
        assertThrows(JSONException::class.java) { bridge.openAngularWebView("""{"path":"x"}""") }
        bridge.openAngularWebView("""{"path":"account/password","title":"Passwort","submitButtonTitle":"Speichern"}""")
        // A valid request pushes a new page, with its URL built from SITE and the path, and its
        // button titled by submitButtonTitle.
        waitUntil("form") { main.topFragment() !== page }
        val form = main.topFragment() as AngularWebViewFragment
        assertEquals("$SITE/account/password", form.url)
        val submit = form.requireView().findViewById<TextView>(R.id.navigationButton)!!
        assertEquals("Speichern", submit.text.toString())
        submit.click()
        // The submit button calls the page's submit action through evaluated JavaScript.
        assertEquals("IxdarenActions.submit();", shadowOf(form.webView).lastEvaluatedJavascript)

        bridge.updateUsername("anna2")
        bridge.updatePassword("neu-pass-4")
        settle()
        // The username is stored as given, the password only as SecurityUtils.hash of it.
        assertEquals(listOf("anna2", SecurityUtils.hash("neu-pass-4")), listOf("Username", "Password").map { prefs().getString(it, null) })
        bridge.closeAngularWebView("Gespeichert")
        // Closing pops back to the first page and shows the given message.
        waitUntil("back with message") { main.topFragment() === page && main.showsText("Gespeichert") }

        // A page with the navigation bar gets its forward button as a menu item.
        val step = main.show(AngularWebViewFragment.newInstance("Schritt", "$SITE/step", WebNavigationType.NAVIGATION_BAR))
        step.bridge().setForwardNavigationButtonText("Weiter")
        settle()
        val item = main.view<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.menu_submit)
        // The forward text becomes the toolbar's submit item, and the bottom bar stays hidden.
        assertTrue(item.isVisible && item.title == "Weiter" && !step.bottomBar.isShown)
    }
}
