package de.galdaren.ixdaren.network

import okhttp3.Interceptor
import okhttp3.Response
import settings.AppPreferences

/**
 * Adds the session token stored at login to every request that has no Authorization header.
 */
class AuthorizationInterceptor(private val preferences: AppPreferences) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = preferences.getString("Token")
        if (token.isNullOrEmpty() || request.header("Authorization") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
