/*
 * Shows account screens in a WebView with their own toolbar. Activation and registration pages
 * load in place, login and logout pages close the screen by pressing back, and every other URL
 * follows the parent's rules.
 */
package de.galdaren.ixdaren.webview

import android.os.Bundle

open class AccountWebViewFragment : WebViewFragment() {
    private fun isAccountPage(url: String): Boolean {
        return url.contains("/account/activate") ||
                url.contains("/account/register/success") ||
                url.contains("/account/initial") ||
                url.contains("/account/sendactivation")
    }

    override fun shouldOverrideUrl(url: String?): Boolean {
        return when {
            // Checked first, so an account page stays loaded even if its URL also contains
            // "/login".
            url != null && isAccountPage(url) -> {
                return false
            }
            url != null && url.contains("/logout?next=/login?next=/services") -> {
                activity?.onBackPressed()
                true
            }
            // Any URL with "/login" anywhere in it, e.g. ".../login?next=/x", ends the screen
            // instead of loading.
            url != null && url.contains("/login") -> {
                activity?.onBackPressed()
                true
            }
            else -> {
                return super.shouldOverrideUrl(url)
            }
        }
    }

    override fun isToolbarMode(): Boolean {
        return true
    }

    companion object {
        fun newInstance(apiBaseUrl: String, path: String, title: String): AccountWebViewFragment {
            val fragment = AccountWebViewFragment()
            fragment.arguments = Bundle().apply {
                putString("url", apiBaseUrl + path)
                putString("title", title)
            }
            return fragment
        }
    }
}
