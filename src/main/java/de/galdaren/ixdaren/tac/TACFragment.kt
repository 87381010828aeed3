/*
 * Shows the terms and conditions in a web view and, when created with user interaction, lets the
 * user accept them or log out. Creating the view sets the title, then asks the client whether the
 * account is a business account and passes the answer to the request for the matching terms. The
 * terms HTML is loaded, with an optional branding banner in front. Each failed request offers a
 * Retry snackbar that repeats that step. Accepting calls the client and then opens the main
 * activity in a fresh task.
 */
package de.galdaren.ixdaren.tac

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import app.base.BaseFragment
import helpers.Disposables
import navigation.Navigator
import helpers.SnackbarHelper
import session.LogoutHelper
import app.util2.ViewUtils
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import de.galdaren.ixdaren.MainActivity
import de.galdaren.ixdaren.MainApplication
import de.ixdaren.myrbox.R
import io.reactivex.android.schedulers.AndroidSchedulers

class TACFragment : BaseFragment() {

    @BindView(R.id.progress)
    lateinit var progress: ProgressBar

    @BindView(R.id.webView)
    lateinit var webView: WebView

    @BindView(R.id.userInteractionContainer)
    lateinit var userInteractionContainer: RelativeLayout

    /**
     * Read by TACActivity.onBackPressed; set to true only in leaveAndOpenMain, after the accept
     * call succeeds.
     */
    var exitAllowed: Boolean = false
        private set
    private var showUserInteraction: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)

        val bundle = arguments
        if (bundle != null) {
            // Without arguments the flag stays false, so the user interaction container stays
            // hidden.
            showUserInteraction = bundle.getBoolean("ShowUserInteraction", false)
        }
    }

    override fun hidesActionBar(): Boolean {
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tac, container, false)
        ButterKnife.bind(this, view)

        if (showUserInteraction) {
            Navigator.setTitle(getString(R.string.AcceptTAC))
        } else {
            Navigator.setTitle(getString(R.string.TermsAndConditions))
        }

        ViewUtils.setVisible(userInteractionContainer, showUserInteraction)

        loadAccountType()

        return view
    }

    private fun loadAccountType() {
        ViewUtils.setVisible(progress, true)

        // On success the progress bar stays visible, because loadTermsText shows it again and
        // hides it only once the text arrives.
        Disposables.add(ixdarenClient.isBusinessAccount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadTermsText(it)
                }, {
                    ViewUtils.setVisible(progress, false)
                    SnackbarHelper.showWithAction(getString(R.string.ErrorOccurred), getString(R.string.Retry))
                    { _ -> loadAccountType() }
                }))
    }

    private fun loadTermsText(isBusinessAccount: Boolean) {
        ViewUtils.setVisible(progress, true)
        // Stays empty unless the isBranding resource is true; then the two login description
        // strings are joined and placed before the terms HTML.
        var bannerText = ""

        if (resources.getBoolean(R.bool.isBranding)) {
            bannerText = "${getString(R.string.LoginDescriptionShort)}${getString(R.string.LoginDescriptionAddition)}"
        }

        Disposables.add(ixdarenClient.getTermsAndConditions(isBusinessAccount)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Empty base and history URLs; the page is the banner followed by the server's
                    // text field.
                    webView.loadDataWithBaseURL("", bannerText + it.text, "text/html", "UTF-8", "")
                    ViewUtils.setVisible(progress, false)
                }, {
                    ViewUtils.setVisible(progress, false)
                    SnackbarHelper.showWithAction(getString(R.string.ErrorOccurred), getString(R.string.Retry))
                    { _ -> loadTermsText(isBusinessAccount) }
                }))
    }

    @OnClick(R.id.logoutButton)
    fun logout() {
        activity?.let { LogoutHelper.logout(it, preferences) }
    }

    @OnClick(R.id.acceptButton)
    fun acceptTermsAndCondition() {
        Disposables.add(ixdarenClient.acceptTermsAndConditions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    leaveAndOpenMain()
                }, {
                    // A failed accept still opens the main activity, but without setting
                    // exitAllowed or pressing back first.
                    it.printStackTrace()
                    startMainActivity()
                }))
    }

    private fun leaveAndOpenMain() {
        exitAllowed = true
        // exitAllowed must be set before this call, or TACActivity ignores the back press.
        activity?.onBackPressed()
        startMainActivity()
    }

    private fun startMainActivity() {
        val intent = Intent(activity!!, MainActivity::class.java)
        // Together these flags start MainActivity in a new task and clear the existing one, so the
        // terms screen is not left behind.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity?.startActivity(intent)
    }

    companion object Factory {

        /**
         * Defaults to false; TACActivity passes true so the accept and logout controls are shown.
         */
        fun newInstance(showUserInteraction: Boolean = false): TACFragment {
            val fragment = TACFragment()
            val arguments = Bundle()
            arguments.putBoolean("ShowUserInteraction", showUserInteraction)
            fragment.arguments = arguments
            return fragment
        }
    }

}
