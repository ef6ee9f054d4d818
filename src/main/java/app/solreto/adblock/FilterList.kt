package app.solreto.adblock

/** Update source: file name in filters dir, display title and URL. */
data class FilterList(val file: String, val title: String, val url: String)
