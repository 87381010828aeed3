/*
 * Robolectric tests for the login screen: a password login that stores credentials, token and
 * profile and opens MainActivity, a wrong password, the forgot-password flow, the SSO and register
 * web views, the backend answers that send a user to the initial-account page or to an identity
 * provider, a web login ended by a cookie, and the logo feedback mail with the expanding
 * description. Each test starts from loginScreen, drives views directly and waits with waitUntil
 * for asynchronous results. Started activities are read through nextStarted. finishWebLogin ends a
 * web login by setting the token cookie on the app host and calling the client's onPageFinished
 * itself.
 */
package de.galdaren.ixdaren

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import de.galdaren.ixdaren.login.ForgotPasswordFragment
import de.galdaren.ixdaren.login.LoginFragment
import de.galdaren.ixdaren.webview.AccountWebViewFragment
import de.galdaren.ixdaren.webview.WebViewFragment
import de.ixdaren.myrbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import testutil.logIn
import testutil.loginScreen
import testutil.settle
import testutil.showsText
import testutil.topFragment
import testutil.view

/** The login screen against the backend stand-in (empty fields: StartLoginFormTest). */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    @Test
    fun rightPasswordStoresLoginAndOpensMainWhichTheNextStartOpensAtOnce() {
        val activity = loginScreen()
        activity.logIn("anna", "anna-pass-1")

        var main: Intent? = null
        // main keeps the first intent nextStarted returns, so a later null from it cannot
        // overwrite a found start.
        waitUntil("MainActivity started") { main = main ?: nextStarted(); main != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)
        // The login activity finishes itself once it has started MainActivity.
        assertTrue(activity.isFinishing)
        val prefs = prefs()
        assertEquals("anna", prefs.getString("Username", null))
        assertEquals("anna-pass-1", prefs.getString("Password", null))
        // The token only has to be non-empty, while the stored profile must be JSON holding this
        // user's id.
        assertFalse(prefs.getString("Token", null).isNullOrEmpty())
        assertTrue(prefs.getString("Profile", null)!!.contains("\"userId\":\"u-1\""))

        // With a login already stored, a new start skips the form: it starts MainActivity at once
        // and finishes itself.
        val again = startApp()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun wrongPasswordShowsErrorUnderPasswordAndEnablesButtonAgain() {
        val activity = loginScreen()
        activity.logIn("anna", "wrong")
        val layout = activity.view<TextInputLayout>(R.id.passwordEditTextLayout)

        // The error is set asynchronously after the backend answers, so the test waits for it
        // before asserting its text.
        waitUntil("login error") { layout.error != null }
        assertEquals(app.getString(R.string.ErrorForbidden), layout.error.toString())
        assertTrue(activity.view<Button>(R.id.loginButton).isEnabled)
        assertEquals(View.GONE, activity.view<View>(R.id.progressBar).visibility)
        // A rejected login starts no activity and leaves no password in the preferences.
        assertNull(nextStarted())
        assertFalse(prefs().contains("Password"))

        // Emptying the password field turns the button off again.
        activity.view<EditText>(R.id.passwordEditText).setText("")
        // The button's enabled state follows the field contents, so clearing the password disables
        // it again.
        assertFalse(activity.view<Button>(R.id.loginButton).isEnabled)
    }

    @Test
    fun forgotPasswordSendsResetForTheAddressAndShowsErrorForAnUnknownOne() {
        val activity = loginScreen()
        activity.view<View>(R.id.passwordForgotButton).performClick()
        waitUntil("forgot password screen") { activity.topFragment() is ForgotPasswordFragment }
        val forgot = activity.topFragment() as ForgotPasswordFragment

        // An address the backend doesn't know sets the ErrorOccurred error on the field and leaves
        // the screen on top.
        forgot.emailEditText.setText("nobody@example.org")
        forgot.sendButton.performClick()
        waitUntil("error") { forgot.emailEditText.error != null }
        assertEquals(app.getString(R.string.ErrorOccurred), forgot.emailEditText.error.toString())
        assertTrue(activity.topFragment() is ForgotPasswordFragment)

        forgot.emailEditText.setText("anna@example.org")
        forgot.sendButton.performClick()
        // A known address pops back to the login screen, which then shows the ResetPasswordSent
        // text.
        waitUntil("back at login") { activity.topFragment() is LoginFragment }
        waitUntil("sent message") { activity.showsText(app.getString(R.string.ResetPasswordSent)) }
        // The backend records both requests in order, so the rejected address was still sent.
        assertEquals(listOf("nobody@example.org", "anna@example.org"), backend.passwordResets())
    }

    @Test
    fun ssoAndRegisterOpenTheirWebViewsAndRegisterOfflineShowsNoConnection() {
        val activity = loginScreen()

        activity.view<View>(R.id.loginSsoButton).performClick()
        waitUntil("SSO web view") { activity.topFragment() is WebViewFragment }
        val sso = activity.topFragment()!!.requireArguments()
        // The SSO button opens a WebViewFragment whose arguments carry the OIDC page URL and
        // isOidcLogin set to true.
        assertEquals("https://app.docvault.example/identity/oidc", sso.getString("url"))
        assertTrue(sso.getBoolean("isOidcLogin"))
        // Opened like the 302 page: navigation type 2 (navigation bar), no authorization yet.
        assertEquals(2, sso.getInt("webNavigationType"))
        // No additional HTTP headers were passed with the WebView's last load.
        assertTrue(shadowOf((activity.topFragment() as WebViewFragment).webView).lastAdditionalHttpHeaders.isNullOrEmpty())
        activity.onBackPressed()
        waitUntil("login again") { activity.topFragment() is LoginFragment }

        activity.view<View>(R.id.registerButton).performClick()
        waitUntil("register web view") { activity.topFragment() is AccountWebViewFragment }
        val register = activity.topFragment()!!.requireArguments()
        assertEquals("https://app.docvault.example/account/register", register.getString("url"))
        // The register page's title argument comes from the Register string resource.
        assertEquals(app.getString(R.string.Register), register.getString("title"))
        activity.onBackPressed()
        waitUntil("login again") { activity.topFragment() is LoginFragment }

        // A null active network makes the device count as offline, so the register button shows
        // NoConnection and the login screen stays.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.view<View>(R.id.registerButton).performClick()
        waitUntil("no connection") { activity.showsText(app.getString(R.string.NoConnection)) }
        assertTrue(activity.topFragment() is LoginFragment)
    }

    @Test
    fun initialAccountAndRedirectAnswersOpenTheWebViewsTheCodeBuilds() {
        val activity = loginScreen()

        activity.logIn("neu", "neu-pass-3")
        waitUntil("initial account web view") { activity.topFragment() is AccountWebViewFragment }
        // The initial-account URL embeds the token the login stored, so the token is read from the
        // preferences first.
        val token = prefs().getString("Token", null)!!
        val initial = activity.topFragment()!!.requireArguments()
        assertEquals("https://app.docvault.example/redirect?next=/account/initial&t=$token", initial.getString("url"))
        assertEquals(app.getString(R.string.CompleteData), initial.getString("title"))
        // This path does not store the password.
        assertFalse(prefs().contains("Password"))
        activity.onBackPressed()
        waitUntil("login again") { activity.topFragment() is LoginFragment }

        // The backend answers this user's login with a 302 to the identity provider.
        activity.logIn("sso", "sso-pass-4")
        // Waits for any screen other than login, and only then checks its exact class, so a
        // subclass of WebViewFragment would fail.
        waitUntil("redirect web view") { activity.topFragment() !is LoginFragment }
        val redirect = activity.topFragment()!!
        assertEquals(WebViewFragment::class.java, redirect.javaClass)
        assertEquals("https://sso.docvault.example/identity/oidc/authorize?client=app",
                redirect.requireArguments().getString("url"))
        assertTrue(redirect.requireArguments().getBoolean("isOidcLogin"))
        // The provider page is opened without the authorization the app adds elsewhere, and no
        // activity has started yet.
        assertFalse(redirect.requireArguments().getBoolean("addAuthorization"))
        assertNull(nextStarted())

        // Back from the provider, the app's own host sets the token cookie; the login ends there.
        val ssoToken = backend.tokenFor("sso")
        finishWebLogin(redirect as WebViewFragment, ssoToken)
        waitUntil("MainActivity started") { nextStarted()?.component?.className == MainActivity::class.java.name }
        // The stored token equals the backend's token for this user, the value carried by the
        // cookie.
        assertEquals(ssoToken, prefs().getString("Token", null))
    }

    @Test
    fun ssoWebLoginStoresTheProfileBeforeTheMainScreenOpens() {
        val activity = loginScreen()
        activity.view<View>(R.id.loginSsoButton).performClick()
        waitUntil("SSO web view") { activity.topFragment() is WebViewFragment }

        finishWebLogin(activity.topFragment() as WebViewFragment, backend.tokenFor("sso"))
        waitUntil("MainActivity started") { nextStarted()?.component?.className == MainActivity::class.java.name }
        // A web login stores IsOidcLogin as true along with the profile.
        assertTrue(prefs().getBoolean("IsOidcLogin", false))
        assertTrue(prefs().getString("Profile", null)!!.contains("\"userId\":\"u-4\""))
    }

    /** The app's host sets the token cookie and the page ends loading (the WebView loads nothing here). */
    private fun finishWebLogin(page: WebViewFragment, token: String) {
        // The cookie goes on the app's own host, and onPageFinished is called with the fragment's
        // URL as if that page had loaded.
        CookieManager.getInstance().setCookie("https://app.docvault.example/", "token=$token")
        page.webView.webViewClient.onPageFinished(page.webView, page.url)
    }

    @Test
    fun threeQuickLogoTapsSendFeedbackMailAndDescriptionTogglesMoreAndLess() {
        val activity = loginScreen()
        val mail = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@docvault.example", null))
        // Registers an activity for the mailto intent so the package manager can resolve it when
        // the third tap sends the mail.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" }
        })
        val logo = activity.view<View>(R.id.logo)

        logo.performClick()
        logo.performClick()
        // Two taps start nothing; only the third quick tap starts the mail intent.
        assertNull(nextStarted())
        logo.performClick()
        val sent = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto", sent.data!!.scheme)
        assertEquals("feedback@docvault.example", sent.data!!.schemeSpecificPart)
        assertEquals("Feedback on DocVault", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        // The mail's body is only required to be non-empty.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.isNotEmpty())

        val description = activity.view<TextView>(R.id.description)
        // Collapsed, the description ends with "More"; a tap expands it, after settle, to the full
        // text ending with "Less".
        assertEquals("Keep your documents in one place. More", description.text.toString())
        description.performClick()
        settle()
        assertEquals("Keep your documents in one place. Upload, find and share them from your phone. Less",
                description.text.toString())
        description.performClick()
        // A second tap collapses it again, checked here without calling settle.
        assertEquals("Keep your documents in one place. More", description.text.toString())
    }
}
