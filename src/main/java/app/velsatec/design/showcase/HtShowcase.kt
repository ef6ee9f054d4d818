/*
 * Shows one of each kit component on a scrolling screen under a compact top bar, with enough local
 * state to try the interactive ones. The switch, the chip choice, the slider level and the text
 * live in remembered state here. Each control's callback writes back to that state, so the control
 * redraws with the new value. The top bar sits outside the scrolling column and reads the same
 * scroll state to tell when content has moved under it. Most buttons and the section action have
 * empty click handlers.
 */
package app.velsatec.design.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.velsatec.design.components.HtButton
import app.velsatec.design.components.HtButtonStyle
import app.velsatec.design.components.HtChip
import app.velsatec.design.components.HtDivider
import app.velsatec.design.components.HtIconButton
import app.velsatec.design.components.HtLoadingIndicator
import app.velsatec.design.components.HtMotif
import app.velsatec.design.components.HtMotifArt
import app.velsatec.design.components.HtSectionHeader
import app.velsatec.design.components.HtSettingsRow
import app.velsatec.design.components.HtSettingsSection
import app.velsatec.design.components.HtSkeleton
import app.velsatec.design.components.HtSlider
import app.velsatec.design.components.HtSwitch
import app.velsatec.design.components.HtTextField
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.components.HtTopBarStyle
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtHue
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace

/** The kit's components on one scrolling screen. */
@Composable
fun HtShowcase(onBack: () -> Unit) {
    // Created above both of its users, so the inner column can drive it and the top bar can read
    // it.
    val scroll = rememberScrollState()
    // These use plain remember rather than rememberSaveable, so the values are lost when this
    // composable leaves composition or on a configuration change. chip is the index of the
    // selected chip and starts at the first one.
    var on by remember { mutableStateOf(true) }
    var chip by remember { mutableIntStateOf(0) }
    var level by remember { mutableFloatStateOf(0.5f) }
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(VelsaTec.colors.background)) {
        // scrolled turns true as soon as the list has moved at all (value > 0 px). onBack goes
        // straight through as the navigation action.
        HtTopBar(
            title = "Componenti",
            style = HtTopBarStyle.Compact,
            onNavigate = onBack,
            navigationLabel = "Indietro",
            scrolled = scroll.value > 0,
        )
        // fillMaxSize comes before verticalScroll, so the scroll viewport takes the remaining
        // height. padding comes after verticalScroll, so the x4l (48dp) space is added at the end
        // of the scrolled content. spacedBy puts md (12dp) between rows.
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = HtSpace.x4l),
            verticalArrangement = Arrangement.spacedBy(HtSpace.md),
        ) {
            HtSectionHeader(title = "Pulsanti", actionLabel = "Azione", onAction = {})
            Row(Modifier.padding(horizontal = HtSpace.gutter), horizontalArrangement = Arrangement.spacedBy(HtSpace.sm)) {
                HtButton("Pieno", onClick = {})
                HtButton("Tonale", onClick = {}, style = HtButtonStyle.Tonal, leadingIcon = Icons.Rounded.Refresh)
                HtButton("Testo", onClick = {}, style = HtButtonStyle.Text)
                HtIconButton(Icons.Rounded.Palette, "Icona", onClick = {})
            }
            Row(Modifier.padding(horizontal = HtSpace.gutter), horizontalArrangement = Arrangement.spacedBy(HtSpace.sm)) {
                // The chips form a single-choice group. A chip is selected when its index equals
                // chip, and tapping one stores its index, so the other chip deselects on the next
                // recomposition.
                listOf("Uno", "Due").forEachIndexed { i, l -> HtChip(label = l, selected = chip == i, onClick = { chip = i }) }
            }
            HtDivider(indent = HtSpace.gutter)
            HtSettingsSection(title = "Impostazioni", footer = "Nota a piè di sezione") {
                // The row's click and the switch both change the same on flag, so a tap on either
                // one toggles it.
                HtSettingsRow(title = "Interruttore", subtitle = "Con icona", icon = Icons.Rounded.Palette, onClick = { on = !on }) {
                    HtSwitch(checked = on, onCheckedChange = { on = it })
                }
                Column(Modifier.padding(HtSpace.lg)) {
                    // With steps = 3 over 0..1, the slider allows 0, 0.25, 0.5, 0.75 and 1, and
                    // the starting 0.5 is one of these stops.
                    HtSlider(value = level, onValueChange = { level = it }, valueRange = 0f..1f, steps = 3)
                    HtTextField(value = text, onValueChange = { text = it }, label = "Campo", modifier = Modifier.fillMaxWidth())
                }
            }
            Row(Modifier.padding(horizontal = HtSpace.gutter), horizontalArrangement = Arrangement.spacedBy(HtSpace.xs)) {
                // Each motif is paired with a hue by index, wrapping with modulo. With HtHue's 10
                // entries, a motif at index 10 would take Teal again.
                HtMotif.entries.forEachIndexed { i, m ->
                    HtMotifArt(m, HtHue.entries[i % HtHue.entries.size], Modifier.size(28.dp).clip(RoundedCornerShape(HtRadius.xs)))
                }
            }
            Row(Modifier.padding(horizontal = HtSpace.gutter), horizontalArrangement = Arrangement.spacedBy(HtSpace.lg)) {
                HtLoadingIndicator()
                // weight(1f) lets the skeleton take whatever width is left after the indicator and
                // the lg (16dp) gap.
                HtSkeleton(Modifier.weight(1f).height(40.dp))
            }
        }
    }
}
