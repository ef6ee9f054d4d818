/*
 * Sealed states for turning a URL into an article: only Ready holds the extracted article, while
 * NotReadable and Failed carry a reason, and Failed has no URL.
 */
package app.solreto.ui.screens

import app.solreto.reader.ExtractedArticle

// Stati della risoluzione URL -> articolo nel ReaderScreen.
internal sealed interface ReaderState {
    data object Resolving : ReaderState
    data class Loading(val url: String) : ReaderState
    data class Ready(val url: String, val article: ExtractedArticle) : ReaderState
    data class NotReadable(val url: String, val reason: String) : ReaderState
    data class Failed(val reason: String, val consent: Boolean) : ReaderState
}
