package app.solreto.data

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/** The app's single HTTP client (disk cache, browser User-Agent, redirects followed). */
object Http {
    /** Final URL after redirects and the body text. */
    data class Response(val url: String, val body: String)

    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    @Volatile private var client: OkHttpClient? = null

    fun init(cacheDir: File) {
        client = builder().cache(Cache(File(cacheDir, "http"), 20L * 1024 * 1024)).build()
    }

    private fun builder() =
        OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", USER_AGENT).build())
            }

    /** GET [url]; throws IOException on a non-2xx answer. */
    suspend fun get(url: String): Response = withContext(Dispatchers.IO) {
        // Without init (unit use) the client has no disk cache.
        val c = client ?: builder().build().also { client = it }
        c.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            Response(r.request.url.toString(), r.body?.string().orEmpty())
        }
    }
}
