package app.solreto.model

/** One parsed RSS/Atom item; Google News items carry their related coverage. */
data class FeedItem(
    val title: String,
    val source: String,
    val link: String,
    val published: Long,
    val imageUrl: String?,
    val snippet: String?,
    val googleRelated: List<Article> = emptyList(),
)
