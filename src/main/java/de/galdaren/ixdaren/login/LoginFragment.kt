/*
 * Runs the sign-in screen. Filling both credential fields enables the login button, which sends
 * name and password through the injected client, then fetches the profile and stores it with the
 * credentials before moving to the main screen. Failures either open a web view (a 302 answer, or
 * an account flagged as initial) or put an error under the password field. onCreate injects the
 * client, preferences and API before onCreateView binds the views, so every view callback can use
 * them. A triple tap on the logo sends a feedback mail, the form scrolls above the soft keyboard,
 * and a description that expands and collapses is shown only when branding is enabled.
 */
package de.galdaren.ixdaren.login

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.OnEditorAction
import butterknife.OnTextChanged
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.client.exceptions.IxdarenException
import de.galdaren.ixdaren.network.API
import de.galdaren.ixdaren.webview.AccountWebViewFragment
import de.galdaren.ixdaren.webview.WebViewFragment
import databinding.LoginBinding
import app.docs.types.ApiError
import app.util2.KeyboardUtils
import app.util2.MimeUtils
import app.util2.ViewUtils
import settings.AppPreferences
import session.LogoutHelper
import retrofit2.HttpException
import navigation.Navigator
import helpers.SnackbarHelper
import helpers.addToDisposables
import io.reactivex.android.schedulers.AndroidSchedulers
import model.Profile
import theme.ColorResolver
import client.BackendClient
import de.ixdaren.myrbox.R
import javax.inject.Inject

class LoginFragment : Fragment() {

    @BindView(R.id.description)
    lateinit var description: TextView

    @BindView(R.id.loginButton)
    lateinit var loginButton: Button

    @BindView(R.id.loginNameEditText)
    lateinit var loginNameEditText: TextInputEditText

    @BindView(R.id.logo)
    lateinit var logo: ImageView

    @BindView(R.id.passwordEditText)
    lateinit var passwordEditText: TextInputEditText

    @BindView(R.id.passwordEditTextLayout)
    lateinit var passwordEditTextLayout: TextInputLayout

    @BindView(R.id.progressBar)
    lateinit var progressBar: ProgressBar

    @BindView(R.id.scrollView)
    lateinit var scrollView: NestedScrollView

    @Inject
    lateinit var ixdarenClient: BackendClient

    @Inject
    lateinit var preferences: AppPreferences

    @Inject
    lateinit var api: API

    /**
     * Number of logo taps in the current burst, paired with the time of the last tap in whole
     * seconds rather than milliseconds.
     */
    private var tapCount = 0
    private var lastTapTime = 0L

    /**
     * Tells which form the next call to setDescriptionText draws: false gives the short text with
     * a "more" link, true gives the full text with a "less" link.
     */
    private var descriptionExpanded = false

    companion object {
        fun newInstance(): LoginFragment = LoginFragment()
    }

    // Three taps on the logo in quick succession open the feedback mail.
    private fun onLogoTap() {
        val timestamp = System.currentTimeMillis() / 1000

        // A gap of more than two seconds starts a new burst. Taps at 100, 101 and 102 reach three
        // and send the mail; a tap at 100 followed by one at 103 resets the count, since 102 <
        // 103.
        if (lastTapTime + 2 < timestamp) {
            tapCount = 0
        }

        lastTapTime = timestamp
        tapCount++

        if (tapCount >= 3) {
            sendFeedbackMail()
            // The count is reset so that a fourth quick tap starts a new burst instead of sending
            // a second mail.
            tapCount = 0
        }
    }

    private fun sendFeedbackMail() {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the address comes from a
        // string resource.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.FeedbackMail), null))
        val appName = getString(R.string.app_name)
        val format = getString(R.string.FeedbackSubject)

        intent.putExtra(Intent.EXTRA_SUBJECT, format.format(appName))

        val version = context?.packageManager?.getPackageInfo(context?.packageName!!, 0)?.versionName!!

        val formatText = getString(R.string.FeedbackMessage)
        // The body template is filled with app name, version, Android release and device name, in
        // that order.
        intent.putExtra(Intent.EXTRA_TEXT, formatText.format(appName, version, Build.VERSION.RELEASE,
                Build.DEVICE))
        // If no app can handle the intent, nothing happens and no message is shown.
        if (canResolveIntent(intent)) {
            startActivity(intent)
        }
    }

    private fun canResolveIntent(intent: Intent): Boolean {
        val packageManager = activity?.packageManager
        // True when at least one activity matches under MATCH_DEFAULT_ONLY.
        val activities = packageManager!!.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return activities.size > 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LoginBinding.inflate(inflater, container, false)

        // ButterKnife binds the annotated fields and handlers to the same root the binding
        // inflated, so both refer to the same views.
        ButterKnife.bind(this, binding.root)

        setupViews(binding)

        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)
    }

    @OnClick(R.id.loginButton)
    fun login() {
        val loginName = loginNameEditText.text!!.toString()
        val password = passwordEditText.text!!.toString()

        // The progress bar is shown and the button disabled so a second request cannot start; the
        // progress bar stays visible until showLoginError hides it.
        progressBar.visibility = View.VISIBLE
        loginButton.isEnabled = false

        // A password login clears the OIDC flag that the SSO and redirect paths set.
        preferences.putBoolean("IsOidcLogin", false)

        ixdarenClient.login(loginName, password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // On success the token and the typed password go on to the profile
                            // request.
                            loadProfile(password, it.token)
                        },
                        {
                            loginButton.isEnabled = true
                            if (it is HttpException) {
                                val response = it.response()
                                // A 302 answer is handed to a web view as the raw response,
                                // together with the credentials and the OIDC flag, and no error is
                                // shown.
                                if (response?.code() == 302) {
                                    Navigator.navigateTo(WebViewFragment.newInstanceForResponse(response?.raw(), getString(R.string.Login), loginName, password, 0, isOidcLogin = true))
                                    return@subscribe
                                }
                            }
                            showLoginError(it)
                        }
                ).addToDisposables()
    }

    private fun addKeyboardListener(view: View) {
        // This listener runs on every layout pass, including when the keyboard appears or hides,
        // and this class never removes it.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            scrollOnKeyboardShown(view)
        }
    }

    @OnEditorAction(R.id.passwordEditText)
    fun onPasswordEditorAction(actionId: Int): Boolean {
        // Send triggers login only while the button is enabled, meaning both fields are filled.
        // Returning false leaves the action to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND && loginButton.isEnabled) {
            login()
            return true
        }

        return false
    }

    // Scrolls the form when the soft keyboard covers part of the screen.
    private fun scrollOnKeyboardShown(view: View) {
        if (activity != null) {
            // Example: a root height of 2000 and a view height of 1200 give 800. If the content
            // top is 80, then 800 > 80 and the form scrolls to y 800; otherwise it stays put.
            val keypadHeight: Int = view.rootView.height - view.height
            val windowContent = requireActivity().window.findViewById<View>(android.R.id.content)!!
            val contentTop = windowContent.top

            if (keypadHeight > contentTop) {
                scrollView.smoothScrollTo(0, keypadHeight)
            }
        }
    }

    private fun loadProfile(password: String, token: String) {
        // The token is saved before the profile request is made.
        preferences.putString("Token", token)
        ixdarenClient.getProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    saveLoginResult(password, it)
                }, {
                    loginButton.isEnabled = true
                    it.printStackTrace()

                    // For an initial account the fields are cleared, and the token goes into the
                    // redirect query so the web view opens the initial-account page.
                    if (it is IxdarenException && it.error == ApiError.ACCOUNT_IS_INITIAL_ACCOUNT) {
                        loginNameEditText.setText(null)
                        passwordEditText.setText(null)

                        val redirectUrl = "redirect?next=/account/initial&t=%s".format(token)
                        Navigator.navigateTo(AccountWebViewFragment.newInstance(api.createRouteWithBaseUrl(context), redirectUrl, getString(R.string.CompleteData)))
                    } else {
                        showLoginError(it)
                    }
                }).addToDisposables()
    }

    private fun setupViews(binding: LoginBinding) {
        with(binding) {
            addKeyboardListener(root)

            loginSsoButton.setOnClickListener {
                // The SSO web view opens the identity/oidc route with addAuthorization false and
                // isOidcLogin true.
                Navigator.navigateTo(WebViewFragment.newInstance(getString(R.string.Login), api.createRouteWithBaseUrl(activity, "identity/oidc"), addAuthorization = false, webNavigationType = 2, isOidcLogin = true))
            }

            activity?.let {
                try {
                    // The app's version name fills a binding variable; if the package cannot be
                    // found, the error is only logged.
                    versionName = it.packageManager.getPackageInfo(it.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }

            logo.setOnClickListener {
                onLogoTap()
            }
        }

        // Under branding the description's links become clickable and it gets its first, short
        // text; otherwise it is hidden.
        if (resources.getBoolean(R.bool.isBranding)) {
            description.movementMethod = LinkMovementMethod.getInstance()
            setDescriptionText()
        } else {
            ViewUtils.setVisible(description, false)
        }
    }

    @OnClick(R.id.passwordForgotButton)
    fun passwordForgotClick() {
       Navigator.navigateTo(ForgotPasswordFragment.newInstance())
    }

    @OnClick(R.id.registerButton)
    fun registerClick() {
        // The register page opens only with an attached activity and a network; otherwise a
        // no-connection snackbar appears.
        if (activity != null && LogoutHelper.isNetworkAvailable(activity!!)) {
            val registerUrl = "account/register"
            Navigator.navigateTo(AccountWebViewFragment.newInstance(api.createRouteWithBaseUrl(context), registerUrl, getString(R.string.Register)))
        } else {
            SnackbarHelper.show(R.string.NoConnection)
        }
    }

    @OnTextChanged(R.id.passwordEditText, R.id.loginNameEditText)
    fun passwordTextChanged() {
        // Runs on changes to either field. The password toggle is set in a posted runnable, so it
        // applies after the current text event.
        loginButton.isEnabled = passwordEditText.length() != 0 && loginNameEditText.length() != 0
        passwordEditTextLayout.post { passwordEditTextLayout.isPasswordVisibilityToggleEnabled = passwordEditText.length() > 0 }
    }

    @OnClick(R.id.description)
    fun setDescriptionText() {
        val login = resources.getString(R.string.LoginDescriptionShort)

        if (descriptionExpanded) {
            val loginLast = resources.getString(R.string.LoginDescriptionAddition)
            // The primary color is formatted into the link template before the HTML is parsed.
            val lessMore = String.format(resources.getString(R.string.LoginDescriptionLess), ColorResolver.getColor(requireContext(), R.color.primary_color))

            description.text = MimeUtils.fromHtml(login + loginLast + lessMore)
        } else {
            val moreLessLink = String.format(resources.getString(R.string.LoginDescriptionMore), ColorResolver.getColor(requireContext(), R.color.primary_color))
            description.text = MimeUtils.fromHtml(login + moreLessLink)
        }

        // Flipping after drawing means the call from setupViews shows the short text, and each tap
        // then switches between the two forms.
        descriptionExpanded = !descriptionExpanded
    }

    private fun saveLoginResult(password: String, profile: Profile) {
        // Nothing is saved if the fragment is already detached. The username is read from the
        // field at this point, not taken from the request.
        if (activity != null) {
            preferences.putObject("Profile", profile)
            preferences.putString("Password", password)
            preferences.putString("Username", loginNameEditText.text.toString())

            activity?.let { KeyboardUtils.hideKeyboard(it) }
            Navigator.navigateToMain()
        }
    }

    private fun showLoginError(e: Throwable?) {
        progressBar.visibility = View.GONE
        e?.printStackTrace()

        // An IxdarenException gives its own message while the fragment is attached; any other
        // error, including null, gets the generic login message.
        if (activity != null && e is IxdarenException) {
            passwordEditTextLayout.error = e.getErrorMessage(requireActivity())
        } else {
            passwordEditTextLayout.error = getString(R.string.LoginErrorMessage)
        }
    }
}
