package app.solreto.model

/** One outlet's piece on a story. */
data class Article(
    val title: String,
    val source: String,
    val url: String,
    val published: Long = 0L,
    val imageUrl: String? = null,
    val summary: String? = null,
)
