/*
 * Shows an info screen whose buttons open the imprint, terms, privacy statement and open-source
 * licences. ButterKnife binds the click handlers to the inflated view in onCreateView, so the
 * handlers only fire after that call. Imprint and privacy prefer a non-empty custom URL string
 * resource and otherwise append a fixed path to the base URL from api. Every web page goes through
 * openWebView, which pushes a WebViewFragment only when online and otherwise shows a no-internet
 * snackbar. Terms either load a configured URL or push a native TACFragment, chosen by a boolean
 * resource.
 */
package de.galdaren.ixdaren.info

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import databinding.FragmentInfoBinding
import butterknife.ButterKnife
import butterknife.OnClick
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.network.API
import de.galdaren.ixdaren.tac.TACFragment
import de.galdaren.ixdaren.webview.WebViewFragment
import de.ixdaren.myrbox.R
import session.LogoutHelper
import navigation.Navigator
import helpers.SnackbarHelper

class InfoFragment : BaseFragment() {

    companion object {
        fun newInstance() = InfoFragment()
    }

    /**
     * When the fragment is detached and activity is null, this also falls back to the snackbar, so
     * no navigation is tried without a context.
     */
    private fun openWebView(title: String, url: String) {
        val activity = activity
        if (activity != null && LogoutHelper.isOnline(activity)) {
            Navigator.navigateTo(WebViewFragment.newInstance(title, url))
        } else {
            SnackbarHelper.showSnackbar(R.string.NoInternet)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection happens here, before onCreateView binds the click handlers that read api.
        MainApplication.getInstance().getAppComponent().inject(this)
    }

    override fun hidesActionBar() = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentInfoBinding.inflate(inflater, container, false)
        val root = binding.root
        ButterKnife.bind(this, root)
        Navigator.setTitle(getString(R.string.Info))

        return root
    }

    @OnClick(R.id.imprintButton)
    fun openImprint() {
        // An empty custom string means no override is configured, so the URL is built from the API
        // base instead.
        val url = if (getString(R.string.CustomImprintUrl).isNotEmpty()) {
            getString(R.string.CustomImprintUrl)
        } else {
            val baseUrl = api.createRouteWithBaseUrl(activity)
            // The parts are joined with no separator, so the base URL must end with one. For a
            // base ending in a slash, the result is that base followed by legal/imprint.
            String.format("%s%s", baseUrl, "legal/imprint")
        }
        val title = getString(R.string.Imprint)
        openWebView(title, url)
    }

    @OnClick(R.id.termsButton)
    fun openTermsAndConditions() {
        if (resources.getBoolean(R.bool.showTACWebsite)) {
            val title = getString(R.string.TermsAndConditions)
            val url: String = getString(R.string.TermsAndConditionsUrl)
            openWebView(title, url)
        } else {
            Navigator.navigateTo(TACFragment.Factory.newInstance())
        }
    }

    @OnClick(R.id.privacyButton)
    fun openPrivacy() {
        val url = if (getString(R.string.CustomPrivacyUrl).isNotEmpty()) {
            getString(R.string.CustomPrivacyUrl)
        } else {
            val baseUrl = api.createRouteWithBaseUrl(activity)
            String.format("%s%s", baseUrl, "legal/privacypolicy")
        }
        val title = getString(R.string.PrivacyStatement)
        openWebView(title, url)
    }

    @OnClick(R.id.openSourceButton)
    fun openOpenSource() {
        activity?.let {
            it.startActivity(Intent(activity, OssLicensesMenuActivity::class.java))
        }
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.Opensource))
    }
}
