/*
 * Builds the HTTP stack for media playback. Each client checks every network request against
 * UrlPolicy, strips Authorization and Cookie, and reattaches the bearer token only where the
 * policy permits. The data source factory wraps that client and adds a bandwidth listener for two
 * providers.
 */
package tv.tornelia.app

import android.content.Context
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object MediaTransport {
    fun client(base: String, token: String?): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .followSslRedirects(false)
        // Every network hop is checked against the URL policy; the device token is only sent where allowed.
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request(); val url = request.url.toString()
                // A rejected URL is rethrown as an IOException, so the failure takes the normal
                // network error path rather than escaping as an unchecked exception.
                try { UrlPolicy.media(url, base, false) } catch (e: IllegalArgumentException) {
                    throw IOException("Playback location not permitted") }
                // Credentials are cleared before the token check, so a header from an earlier hop
                // never reaches a host that is not allowed it.
                val next = request.newBuilder().removeHeader("Authorization").removeHeader("Cookie")
                if (token != null && UrlPolicy.sendDeviceToken(url, base))
                    next.header("Authorization", "Bearer $token")
                return chain.proceed(next.build())
            }
        }).build()

    fun factory(context: Context, base: String, token: String?, provider: String? = null):
        DefaultDataSource.Factory = DefaultDataSource.Factory(context,
        OkHttpDataSource.Factory(client(base, token)).setUserAgent("TorneLia-TV/${BuildConfig.VERSION_NAME}")).apply {
        if (provider in setOf("real-debrid", "torbox"))
            setTransferListener(TvNetworkBandwidth.listener(context, provider!!))
    }
}
