package app.solreto.data

/**
 * googleUrl builds the feed URL from a String argument given by the caller.
 */
data class Section(
    val id: String,
    val label: String,
    val googleUrl: (String) -> String,
    /** Fuentes RSS directas de la sección. */
    val directFeeds: List<DirectFeed> = emptyList(),
)
