package app.solreto.data

import app.solreto.model.Story

/**
 * Every field has a default, so NewsState() is the empty, idle state with no stories and no error.
 */
data class NewsState(
    val stories: List<Story> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val updatedAt: Long = 0,
) {
    /** Historias de una sección, ordenadas por su ranking en esa
     *  sección y, a igual ranking, de la más reciente a la más antigua.
     *  Los artículos de `hiddenSources` se descartan y las historias
     *  que se quedan sin artículos no se devuelven. */
    fun section(id: String, hiddenSources: Set<String> = emptySet()): List<Story> =
        stories
            .asSequence()
            .filter { it.ranks.containsKey(id) }
            .map { s ->
                if (hiddenSources.isEmpty()) s
                else s.copy(articles = s.articles.filter { it.source !in hiddenSources })
            }
            .filter { it.articles.isNotEmpty() }
            .sortedWith(compareBy<Story> { it.ranks[id] }.thenByDescending { it.published })
            .toList()

    /**
     * Returns null when no story has this id; if ids repeat, the first in list order wins.
     */
    fun story(id: String): Story? = stories.firstOrNull { it.id == id }
}
