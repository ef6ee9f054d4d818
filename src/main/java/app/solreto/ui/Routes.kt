package app.solreto.ui

// Costanti di routing per il grafo di Solreto.
internal object Routes {
    /** Tabs principali. */
    const val HOME = "home"
    /**
     * Tab routes differ from section ids, e.g. "italy" vs "tab_italy"; forSection converts them,
     * and "top" maps to HOME.
     */
    const val ITALY = "tab_italy"
    const val LOCAL = "tab_local"
    const val WORLD = "tab_world"

    /** Schermate non-tab. */
    const val SECTIONS = "sections"
    const val SETTINGS = "settings"
    const val SHOWCASE = "showcase"

    /** Sezione generica (passa `id` come path arg). */
    const val SECTION = "section/{id}"

    /** Mappa un section id (top/italy/local/world) sulla route tab corrispondente;
     *  null per gli altri id. */
    fun forSection(id: String): String? = when (id) {
        "top" -> HOME
        "italy" -> ITALY
        "local" -> LOCAL
        "world" -> WORLD
        else -> null
    }
}
