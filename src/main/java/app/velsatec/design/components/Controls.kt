/*
 * Wraps Material 3 controls (button, icon button, switch, slider, outlined text field) and builds
 * two of its own (chip, divider). Each one takes its colours, shapes and type from the kit's
 * tokens. Every composable reads VelsaTec.colors and VelsaTec.accent when it composes and keeps no
 * state of its own. Callers hold the checked, selected, value and text state and feed changes back
 * through the callbacks. The buttons and the chip use HtRadius.full for their pill corners.
 */
package app.velsatec.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace

/** Filled carries the main action, Tonal a secondary one, Text a quiet one. */
enum class HtButtonStyle { Filled, Tonal, Text }

/** A pill button with an optional [leadingIcon]. */
@Composable
fun HtButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: HtButtonStyle = HtButtonStyle.Filled,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = HtSpace.xl, vertical = HtSpace.md),
    leadingIcon: ImageVector? = null,
) {
    val c = VelsaTec.colors
    val a = VelsaTec.accent
    // The style picks a container and content pair. Filled puts background-coloured ink on the
    // strong accent. Tonal uses the soft fill with its matching ink. Text keeps a transparent
    // container with strong-accent ink.
    val (container, content) = when (style) {
        HtButtonStyle.Filled -> a.accentStrong to c.background
        HtButtonStyle.Tonal -> a.accentSoft to a.onAccentSoft
        HtButtonStyle.Text -> Color.Transparent to a.accentStrong
    }
    // When disabled, Text stays transparent so it does not gain a fill, while Filled and Tonal
    // fall back to surfaceStrong. All three use onSurfaceSubtle ink. The default padding is xl
    // (20dp) on the sides and md (12dp) above and below.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(HtRadius.full),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = if (style == HtButtonStyle.Text) Color.Transparent else c.surfaceStrong,
            disabledContentColor = c.onSurfaceSubtle,
        ),
        contentPadding = contentPadding,
    ) {
        // The icon is 18dp with an 8dp (HtSpace.sm) gap before the label. Its contentDescription
        // is null because the label already names the action. With no icon, only the label is laid
        // out.
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(HtSpace.sm))
        }
        Text(label, style = VelsaTec.type.labelLarge)
    }
}

/** A 48dp icon button; disabled icons fade. */
@Composable
fun HtIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = VelsaTec.colors.onSurface,
) {
    // The fade is computed here rather than by IconButton. A disabled icon keeps the caller's tint
    // colour but at alpha 0.38, so the default onSurface turns into onSurface at 38% opacity.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Icon(icon, contentDescription, tint = if (enabled) tint else tint.copy(alpha = 0.38f))
    }
}

/** A selectable pill: soft accent fill when [selected], an outline otherwise. */
@Composable
fun HtChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = VelsaTec.colors
    val a = VelsaTec.accent
    val shape = RoundedCornerShape(HtRadius.full)
    // Modifier order matters here. clip comes before background so the fill follows the pill.
    // selectable comes after border but before padding, so the whole pill, padding included, takes
    // the tap. When selected, the border uses accentSoft and blends into the fill; when unselected
    // it shows as borderStrong. Vertical padding is xs + 2dp = 6dp inside a 32dp minimum height.
    // Tapping a chip that is already selected still calls onClick.
    Box(
        modifier = Modifier
            .defaultMinSize(minHeight = 32.dp)
            .clip(shape)
            .background(if (selected) a.accentSoft else Color.Transparent)
            .border(1.dp, if (selected) a.accentSoft else c.borderStrong, shape)
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = HtSpace.md, vertical = HtSpace.xs + 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the pill to one row. Selected labels use onAccentSoft so they read on
        // the soft fill; unselected labels use onSurfaceMuted.
        Text(label, color = if (selected) a.onAccentSoft else c.onSurfaceMuted, style = VelsaTec.type.labelLarge, maxLines = 1)
    }
}

/** A 1dp hairline, optionally starting after [indent]. */
@Composable
fun HtDivider(
    modifier: Modifier = Modifier,
    color: Color = VelsaTec.colors.divider,
    indent: Dp = 0.dp,
) {
    // padding(start) comes before fillMaxWidth, so the line fills only the width left after the
    // indent. For example, a 20dp indent in a 360dp row gives a 340dp line. background comes after
    // height, so only the 1dp strip is painted.
    Box(modifier.padding(start = indent).fillMaxWidth().height(1.dp).background(color))
}

/**
 * A Material Switch in kit colours. Checked shows a raised-surface thumb on a strong-accent track
 * and border. Unchecked shows a borderStrong thumb and border on a sunken track. The caller owns
 * checked and must update it from onCheckedChange, or the switch will not move.
 */
@Composable
fun HtSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val c = VelsaTec.colors
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = c.surfaceRaised,
            checkedTrackColor = VelsaTec.accent.accentStrong,
            checkedBorderColor = VelsaTec.accent.accentStrong,
            uncheckedThumbColor = c.borderStrong,
            uncheckedTrackColor = c.surfaceSunken,
            uncheckedBorderColor = c.borderStrong,
        ),
    )
}

/**
 * A Material Slider in accent colours. steps counts the stops between the two ends, so steps = 3
 * over 0..1 snaps to 0, 0.25, 0.5, 0.75 and 1. Ticks on the filled part use the background colour
 * and ticks ahead use onSurfaceSubtle, so each stands out on its own track. The caller keeps value
 * inside valueRange and updates it from onValueChange.
 */
@Composable
fun HtSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
) {
    val a = VelsaTec.accent
    Slider(
        value = value,
        onValueChange = onValueChange,
        valueRange = valueRange,
        steps = steps,
        colors = SliderDefaults.colors(
            thumbColor = a.accentStrong,
            activeTrackColor = a.accentStrong,
            inactiveTrackColor = VelsaTec.colors.surfaceStrong,
            activeTickColor = VelsaTec.colors.background,
            inactiveTickColor = VelsaTec.colors.onSurfaceSubtle,
        ),
    )
}

/** A single-line outlined field with a floating [label]. */
@Composable
fun HtTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    val c = VelsaTec.colors
    val a = VelsaTec.accent
    // singleLine keeps the field one row tall and stops Enter from adding a newline.
    // keyboardOptions lets callers choose the keyboard type and IME action. On focus, the border,
    // label and cursor switch to the strong accent, while typed text stays onSurface in both
    // states. The corners use HtRadius.md (12dp) rather than the pill radius.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(HtRadius.md),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.onSurface,
            unfocusedTextColor = c.onSurface,
            focusedBorderColor = a.accentStrong,
            unfocusedBorderColor = c.borderStrong,
            focusedLabelColor = a.accentStrong,
            unfocusedLabelColor = c.onSurfaceMuted,
            cursorColor = a.accentStrong,
        ),
    )
}
