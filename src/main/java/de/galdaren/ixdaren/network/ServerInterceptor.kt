package de.galdaren.ixdaren.network

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends every request to the server named by the system property "ixdaren.server" (for example
 * http://127.0.0.1:8080/): scheme, host and port are replaced, the path is kept.
 */
class ServerInterceptor(server: String) : Interceptor {

    private val server = HttpUrl.get(server)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url().newBuilder()
                .scheme(server.scheme())
                .host(server.host())
                .port(server.port())
                .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
