/*
 * Holds a site tab's state in Compose snapshot state, so readers of these fields recompose on
 * change; reload does nothing while webView is null.
 */
package app.solreto.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Stato osservabile della scheda sito, con la WebView collegata.
 */
class SiteState {
    var url by mutableStateOf("")
    var title by mutableStateOf("")
    var progress by mutableStateOf(0)
    var blocked by mutableStateOf(0)
    var canGoBack by mutableStateOf(false)
    internal var webView: WebView? = null
    fun reload() {
        webView?.reload()
    }
}
