/*
 * Renders one chip per source in a lazy list and marks the chip at index selected; clicking any
 * other chip passes its index to onSelect.
 */
package app.solreto.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velsatec.design.components.HtChip

// Item lambda per `itemsIndexed` in SourceSelector: un chip per sorgente.
internal class SourceChipItem(
    private val items: List<String>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Rebuilt only when i, selected or onSelect changes.
        val onClick: () -> Unit = remember(i, selected, onSelect) { SelectSourceAction(i, selected, onSelect) }
        HtChip(label = items[i], selected = i == selected, onClick = onClick)
    }
}
