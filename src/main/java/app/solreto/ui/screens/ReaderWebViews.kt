/*
 * Hosts three WebView composables: the publisher site with request blocking and cosmetic CSS, the
 * generated reader page, and Google's consent flow. The site view writes its URL, title, progress,
 * back state and blocked count into a shared SiteState, and registers itself there for as long as
 * it is alive. The reader view hands every http(s) navigation to a callback instead of loading it.
 * The consent view watches navigations until one reaches a host outside Google's domains and
 * reports that URL once. In both ad-blocking views, a blocked request gets an empty text response.
 */
package app.solreto.ui.screens

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import app.solreto.adblock.AdBlocker
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * Created on first use. It posts work onto the main thread, where the other WebView callbacks also
 * write SiteState.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** What a blocked request gets instead of the network answer. */
private fun emptyResponse() = WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

/** Adds (or replaces) the page's cosmetic filter style sheet. */
private fun injectCss(view: WebView, adBlocker: AdBlocker, pageUrl: String) {
    val specific = adBlocker.specificCss(pageUrl)
    // Site-specific rules either replace the generic sheet or are appended after it. For example,
    // generic "a{}" plus specific "b{}" gives "a{}b{}" unless replacesGeneric is set, in which
    // case the result is just "b{}".
    val css = if (specific.replacesGeneric) specific.css else adBlocker.genericCss() + specific.css
    if (css.isBlank()) return
    // The id 'solreto-ab' lets a second call on the same document reuse the existing style element
    // instead of adding another. JSONObject.quote turns the CSS into a JavaScript string literal,
    // with its quotes and newlines escaped.
    view.evaluateJavascript(
        "(function(){var s=document.getElementById('solreto-ab')||document.createElement('style');" +
            "s.id='solreto-ab';s.textContent=${JSONObject.quote(css)};" +
            "(document.head||document.documentElement).appendChild(s);})()",
        null,
    )
}

/** The original site with ad requests blocked and cosmetic filters applied; state goes to [site]. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AdBlockWebView(url: String, adBlocker: AdBlocker, site: SiteState, modifier: Modifier) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // JavaScript and DOM storage are turned on for the publisher page.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    // Called on a WebView thread, hence the count goes through the main thread.
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        // Blocking is judged against the current page URL. Before onPageStarted
                        // has set site.url, it falls back to the initial url. Returning null lets
                        // the request load normally.
                        if (!adBlocker.shouldBlock(request.url.toString(), site.url.ifBlank { url })) return null
                        mainHandler.post { site.blocked++ }
                        return emptyResponse()
                    }

                    override fun onPageStarted(view: WebView, pageUrl: String, favicon: Bitmap?) {
                        // Recorded on each page start, so shouldInterceptRequest and the screen
                        // both see the page actually being shown.
                        site.url = pageUrl
                    }

                    override fun onPageFinished(view: WebView, pageUrl: String) {
                        // Runs after every finished load, because each new document starts without
                        // the injected style element.
                        injectCss(view, adBlocker, pageUrl)
                    }

                    override fun doUpdateVisitedHistory(view: WebView, pageUrl: String?, isReload: Boolean) {
                        // Refreshed on every history update, so the back state follows navigations
                        // as they happen.
                        site.canGoBack = view.canGoBack()
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        // Progress runs from 0 to 100.
                        site.progress = newProgress
                    }

                    override fun onReceivedTitle(view: WebView, title: String?) {
                        site.title = title.orEmpty()
                    }
                }
                // Registers this instance so other code can reach it. onRelease clears the
                // reference only if it still points to this same WebView.
                site.webView = this
                loadUrl(url)
            }
        },
        modifier = modifier,
        onRelease = {
            if (site.webView === it) site.webView = null
            it.destroy()
        },
    )
}

/** The cleaned reader page; links leave through [onOpenLink], ad requests are blocked. */
@Composable
fun ReaderWebView(
    html: String,
    baseUrl: String,
    background: Color,
    adBlocker: AdBlocker,
    onOpenLink: (String) -> Unit,
    modifier: Modifier,
) {
    // rememberUpdatedState lets the callbacks, which factory creates only once, read the latest
    // baseUrl and onOpenLink after recomposition instead of the values captured at first
    // composition.
    val base by rememberUpdatedState(baseUrl)
    val openLink by rememberUpdatedState(onOpenLink)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                webViewClient = object : WebViewClient() {
                    // Requests are judged against the current base URL, read through the updated
                    // state, so a new article is matched against its own site.
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? =
                        if (adBlocker.shouldBlock(request.url.toString(), base)) emptyResponse() else null

                    // Every navigation is consumed by returning true. Only http and https links
                    // reach openLink; other schemes, such as mailto, are dropped.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        if (request.url.scheme == "http" || request.url.scheme == "https") {
                            openLink(request.url.toString())
                        }
                        return true
                    }
                }
            }
        },
        modifier = modifier,
        // The last loaded page is kept in the tag, so only a changed page is reloaded.
        update = { view ->
            view.setBackgroundColor(background.toArgb())
            if (view.tag != html) {
                view.tag = html
                // baseUrl resolves any relative links and images left in the HTML and serves as
                // the page's origin.
                view.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
            }
        },
        onRelease = { it.destroy() },
    )
}

/** Google's consent flow; [onReleased] gets the first non-Google page it navigates to. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun GoogleConsentWebView(googleNewsUrl: String, onReleased: (String) -> Unit, modifier: Modifier) {
    // Keeps the latest onReleased for the callbacks that factory creates only once.
    val released by rememberUpdatedState(onReleased)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // CookieManager is process-wide, so accepted cookies are shared with the app's
                // other WebViews. Third-party cookies are enabled only for this view.
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                // Local to this WebView, this flag makes release fire at most once, even when
                // shouldOverrideUrlLoading and onPageStarted both see the same publisher URL.
                var done = false
                // Returns true only when it takes over: the page stops loading and the target goes
                // to the callback. Google URLs and every call after the first return false, so
                // loading continues.
                fun release(view: WebView, target: String): Boolean {
                    if (done || !isPublisherUrl(target)) return false
                    done = true
                    view.stopLoading()
                    released(target)
                    return true
                }
                webViewClient = object : WebViewClient() {
                    // Returning release's result cancels only the navigation to the first
                    // publisher URL.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                        release(view, request.url.toString())

                    // Covers page starts that skip shouldOverrideUrlLoading, such as the initial
                    // loadUrl. The return value is not needed here.
                    override fun onPageStarted(view: WebView, pageUrl: String, favicon: Bitmap?) {
                        release(view, pageUrl)
                    }
                }
                loadUrl(googleNewsUrl)
            }
        },
        modifier = modifier,
        onRelease = { it.destroy() },
    )
}

/**
 * Hosts counted as Google; their subdomains match too.
 */
private val GOOGLE_HOSTS = listOf("google.com", "gstatic.com", "googleusercontent.com")

private fun isPublisherUrl(url: String): Boolean {
    val uri = Uri.parse(url)
    if (uri.scheme != "http" && uri.scheme != "https") return false
    val host = uri.host?.lowercase() ?: return false
    return GOOGLE_HOSTS.none { host == it || host.endsWith(".$it") }
}
