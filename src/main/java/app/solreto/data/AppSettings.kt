package app.solreto.data

data class AppSettings(
    val city: String = "Roma",
    /** Ordine personalizzato delle sezioni (ids). */
    val sectionOrder: List<String> = FeedSources.sections.map { it.id },
    /** Sezioni nascoste dalla navigazione. */
    val hiddenSections: Set<String> = emptySet(),
    /** Fonti disabilitate. */
    val disabledFeeds: Set<String> = emptySet(),
    /** Testate nascoste alla lettura. */
    val hiddenSources: Set<String> = emptySet(),
    val textScale: Float = 1.0f,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val openReaderFirst: Boolean = true
) {
    // Follows sectionOrder. Ids with no matching section are skipped, and a section missing from
    // sectionOrder never shows, even when it is not hidden.
    val visibleSections: List<Section>
        get() = sectionOrder.mapNotNull { FeedSources.byId(it) }
            .filter { it.id !in hiddenSections }

    /** Etichetta della sezione: per la sezione locale, la città impostata se non è vuota. */
    fun sectionLabel(s: Section): String =
        if (s.id == FeedSources.LOCAL && city.isNotBlank()) city else s.label
}
