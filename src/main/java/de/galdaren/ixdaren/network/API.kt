/*
 * Lists the backend environments, each with a server URL, a string resource holding its host and a
 * flag for relaxed SSL checks, and builds https URLs from that host plus a route and a raw query
 * string.
 */
package de.galdaren.ixdaren.network

import android.content.Context
import de.ixdaren.myrbox.R

enum class API(val serverUrl: String,
               private val urlHostResId: Int,
               val isAvoidSslChecks: Boolean) {

    LIVE("https://api.docvault.example/", R.string.UrlHost, false),
    STAGING("https://apibeta.docvault.example/", R.string.UrlHostStaging, true),
    DEV("https://capi.docvault-dev.test.example/", R.string.UrlHostDev, true);

    @JvmOverloads fun createRouteWithBaseUrl(context: Context?, route: String? = "", queryParams: String = ""): String {
        // One leading slash is dropped, so "/docs" and "docs" both give "host/docs"; a null route
        // gives "host/null", and a null context puts "null" in place of the host.
        val routeWithBaseUrl = if (route?.startsWith("/") == true) {
            val cleanedRoute = route.substringAfter("/")
            "${context?.getString(urlHostResId)}/$cleanedRoute"
        } else {
            "${context?.getString(urlHostResId)}/$route"
        }

        // queryParams is appended verbatim, so the caller must include the leading "?".
        return "https://${addQueryParams(routeWithBaseUrl, queryParams)}"
    }

    private fun addQueryParams(routeWithBaseUrl: String, queryParams: String) = "$routeWithBaseUrl$queryParams"
}
