package app.solreto.model

/** A story: its articles (lead first) and its rank in each section that lists it. */
data class Story(
    val id: String,
    val title: String,
    val published: Long,
    val imageUrl: String?,
    val ranks: Map<String, Int>,
    val articles: List<Article>,
) {
    val mainSource: String get() = articles.firstOrNull()?.source ?: ""
    val sources: List<String> get() = articles.map { it.source }.distinct()
}
