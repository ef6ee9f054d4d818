package app.solreto.data

import android.content.Context
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Turns Google News article links into publisher URLs (redirect, meta refresh or a publisher link
 * in Google's page) and remembers the answers. A consent wall sets [needsConsent].
 */
class GoogleNewsResolver(context: Context) {
    private val prefs = context.getSharedPreferences("resolver", Context.MODE_PRIVATE)

    @Volatile var needsConsent: Boolean = false
        private set

    private val _consentVersion = MutableStateFlow(0)
    val consentVersion: StateFlow<Int> = _consentVersion.asStateFlow()

    /** Publisher URL for [url]; null when unknown. allowSlow=false answers from the cache only. */
    suspend fun resolve(url: String, allowSlow: Boolean = true): String? {
        if (!RssParser.isGoogleNews(url)) return url
        prefs.getString(url, null)?.let { return it }
        if (!allowSlow) return null
        return withContext(Dispatchers.IO) {
            try {
                val res = Http.get(url)
                val host = host(res.url)
                // Google's consent wall, as a redirect target or as the page itself.
                if (host == "consent.google.com" || (isGoogle(host) && "consent.google.com/save" in res.body)) {
                    needsConsent = true
                    return@withContext null
                }
                val found = (if (!isGoogle(host)) res.url else fromPage(res.body, res.url))
                    ?: return@withContext null
                prefs.edit().putString(url, found).apply()
                needsConsent = false
                found
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
    }

    /** The consent WebView released [resolved] for [googleUrl]. */
    fun onConsentCompleted(googleUrl: String, resolved: String) {
        prefs.edit().putString(googleUrl, resolved).apply()
        needsConsent = false
        _consentVersion.value++
    }

    // A meta refresh target, else the first absolute link that leaves Google.
    private fun fromPage(html: String, base: String): String? {
        val doc = Jsoup.parse(html, base)
        val refresh = doc.select("meta[http-equiv]")
            .firstOrNull { it.attr("http-equiv").equals("refresh", true) }
            ?.attr("content")
            ?.let { Regex("url\\s*=\\s*['\"]?([^'\"]+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }
            ?.let { runCatching { URI(base).resolve(it.trim()).toString() }.getOrNull() }
        if (refresh != null && refresh.startsWith("http") && !isGoogle(host(refresh))) return refresh
        return doc.select("a[href]").map { it.absUrl("href") }
            .firstOrNull { it.startsWith("http") && !isGoogle(host(it)) }
    }

    private fun host(url: String): String = runCatching { URI(url).host }.getOrNull().orEmpty().lowercase()

    private fun isGoogle(host: String): Boolean = host == "google.com" || host.endsWith(".google.com")
}
