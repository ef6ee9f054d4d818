package app.solreto.ui.screens

// Lambda per `onClick` di ciascun chip in `SourceSelector`, ricordata con
// `remember(i, selected, onSelect)`: seleziona solo se il chip non è già selezionato.
internal class SelectSourceAction(
    private val index: Int,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Tapping the already selected chip does nothing, so onSelect fires only on a change.
        if (index != selected) onSelect(index)
    }
}
