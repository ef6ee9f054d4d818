/*
 * Provides app chrome built on the kit's colour, accent, type, spacing and radius tokens: a top
 * bar, a bottom navigation bar, a list section header, and a settings card with its rows. Each
 * composable reads VelsaTec.colors, and VelsaTec.accent where a selected state is highlighted.
 * Titles are marked as headings for screen readers. Single-line texts end in an ellipsis when
 * space runs out. Hairlines come from HtDivider, laid out under the top bar, above the bottom bar
 * and after each settings row.
 */
package app.velsatec.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace

/** Large: a big title with the subtitle under it. Compact: a one-line title for inner screens. */
enum class HtTopBarStyle { Large, Compact }

/**
 * The screen's top bar, padded below the status bar. A back button shows when [onNavigate] is
 * given; the bottom hairline shows when [scrolled] or [divider].
 */
@Composable
fun HtTopBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    style: HtTopBarStyle = HtTopBarStyle.Large,
    onNavigate: (() -> Unit)? = null,
    navigationLabel: String? = null,
    scrolled: Boolean = false,
    divider: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = VelsaTec.colors
    // Large and Compact differ in minimum height, vertical padding and title style.
    val large = style == HtTopBarStyle.Large
    // statusBarsPadding comes after background, so the background colour also fills the area
    // behind the status bar.
    Column(modifier.fillMaxWidth().background(c.background).statusBarsPadding()) {
        // Large bars are at least 72dp tall with HtSpace.sm vertical padding; compact ones are at
        // least 56dp with none. With a back button, the start inset shrinks from the gutter to
        // HtSpace.xs, so the icon sits near the edge.
        Row(
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = if (large) 72.dp else 56.dp)
                .padding(start = if (onNavigate != null) HtSpace.xs else HtSpace.gutter, end = HtSpace.xs)
                .padding(vertical = if (large) HtSpace.sm else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // navigationLabel is passed through as the button's label and may be null.
            if (onNavigate != null) HtIconButton(Icons.AutoMirrored.Rounded.ArrowBack, navigationLabel, onNavigate)
            // weight(1f) gives the titles all the space left after the back button and the
            // actions. mergeDescendants makes the title and subtitle a single heading node for
            // screen readers.
            Column(Modifier.weight(1f).semantics(mergeDescendants = true) { heading() }) {
                Text(
                    title,
                    color = c.onSurface,
                    style = if (large) VelsaTec.type.headlineSmall else VelsaTec.type.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    // The subtitle is muted and cut to one line, like the title.
                    Text(subtitle, color = c.onSurfaceMuted, style = VelsaTec.type.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The actions run in the Row's scope, so they sit at the end edge after the titles.
            actions()
        }
        // Always laid out, so the content below does not move when the hairline appears.
        HtDivider(color = if (scrolled || divider) c.divider else Color.Transparent)
    }
}

/** A bottom-bar tab: [selectedIcon] shows while it is active. */
@Immutable
data class HtNavDestination(val key: String, val label: String, val icon: ImageVector, val selectedIcon: ImageVector)

/**
 * A bottom navigation bar under a hairline. The item whose key equals activeKey is shown selected,
 * and tapping any item, the selected one included, calls onSelect with that item.
 */
@Composable
fun HtBottomBar(items: List<HtNavDestination>, activeKey: String, onSelect: (HtNavDestination) -> Unit) {
    val c = VelsaTec.colors
    val a = VelsaTec.accent
    Column {
        HtDivider()
        // A tonalElevation of 0dp keeps the bar at the plain background colour instead of a tinted
        // surface.
        NavigationBar(containerColor = c.background, tonalElevation = 0.dp) {
            // When no key matches activeKey, no item is selected; when keys repeat, each match is
            // selected.
            items.forEach { item ->
                val selected = item.key == activeKey
                // Selected items use accent colours for the icon, label and indicator; unselected
                // ones share the muted surface colour. The icon has no description because the
                // visible label names the item.
                NavigationBarItem(
                    selected = selected,
                    onClick = { onSelect(item) },
                    icon = { Icon(if (selected) item.selectedIcon else item.icon, contentDescription = null) },
                    label = { Text(item.label, style = VelsaTec.type.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = a.onAccentSoft,
                        selectedTextColor = a.accentStrong,
                        indicatorColor = a.accentSoft,
                        unselectedIconColor = c.onSurfaceMuted,
                        unselectedTextColor = c.onSurfaceMuted,
                    ),
                )
            }
        }
    }
}

/** A list section title with an optional [leading] mark and a text action on the end. */
@Composable
fun HtSectionHeader(
    title: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
) {
    // The row is at least 48dp tall. It starts at the gutter and ends at the smaller HtSpace.sm.
    Row(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).padding(start = HtSpace.gutter, end = HtSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only together with a leading mark, so a title without one starts
        // right at the gutter.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(HtSpace.md))
        }
        // weight(1f) lets the title take the free space and ellipsize, which pushes the action to
        // the end.
        Text(
            title,
            modifier = Modifier.weight(1f).semantics { heading() },
            color = VelsaTec.colors.onSurface,
            style = VelsaTec.type.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The action shows only when both a label and a handler are given; either one alone draws
        // nothing.
        if (actionLabel != null && onAction != null) HtButton(actionLabel, onAction, style = HtButtonStyle.Text)
    }
}

/** A titled card of settings rows, with an optional [footer] note under it. */
@Composable
fun HtSettingsSection(title: String, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val c = VelsaTec.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = HtSpace.lg, vertical = HtSpace.sm)) {
        // The title is upper-cased before display, so screen readers also receive the upper-cased
        // text.
        Text(
            title.uppercase(),
            modifier = Modifier.padding(start = HtSpace.lg, top = HtSpace.md, bottom = HtSpace.sm).semantics { heading() },
            color = c.onSurfaceSubtle,
            style = VelsaTec.type.overline,
        )
        // The rows share one clipped, raised column, so the rounded corners also trim the
        // backgrounds and click ripples of the first and last rows.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(HtRadius.lg)).background(c.surfaceRaised), content = content)
        // The footer sits outside the card, aligned with the section title's HtSpace.lg inset.
        if (footer != null) {
            Text(
                footer,
                modifier = Modifier.padding(start = HtSpace.lg, end = HtSpace.lg, top = HtSpace.sm),
                color = c.onSurfaceSubtle,
                style = VelsaTec.type.bodySmall,
            )
        }
    }
}

/**
 * A settings row: optional [icon] badge, [title] and [subtitle], and a [trailing] control. A
 * hairline under it unless [showDivider] is false.
 */
@Composable
fun HtSettingsRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = true,
    selected: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = VelsaTec.colors
    val a = VelsaTec.accent
    // Order matters here: clickable comes before padding, so the whole row, padding included, is
    // the touch target and ripple area. Selected semantics are attached only when selected is
    // true.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .then(if (selected) Modifier.semantics { this.selected = true } else Modifier)
            .defaultMinSize(minHeight = 56.dp)
            .padding(horizontal = HtSpace.lg, vertical = HtSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is 32dp with HtSpace.md after it. The divider indent at the end adds the same
        // amounts, so the hairline starts under the title.
        if (icon != null) {
            Box(
                Modifier.padding(end = HtSpace.md).size(32.dp).clip(RoundedCornerShape(HtRadius.sm)).background(a.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative; the row's title carries the meaning.
                Icon(icon, contentDescription = null, tint = a.onAccentSoft, modifier = Modifier.size(18.dp))
            }
        }
        Column(Modifier.weight(1f)) {
            // The title turns accent-coloured when selected, matching the selected semantics on
            // the row.
            Text(title, color = if (selected) a.accentStrong else c.onSurface, style = VelsaTec.type.bodyLarge)
            if (subtitle != null) Text(subtitle, color = c.onSurfaceMuted, style = VelsaTec.type.bodySmall)
        }
        // The spacer comes only with a trailing control, so rows without one keep the full width
        // for text.
        if (trailing != null) {
            Spacer(Modifier.width(HtSpace.sm))
            trailing()
        }
    }
    // With an icon, the hairline starts at HtSpace.lg + 32dp + HtSpace.md, which is the row's
    // start padding plus the badge and its gap, so it lines up with the title. Without an icon, it
    // starts at HtSpace.lg. It is emitted after the Row, so the caller's column places it.
    if (showDivider) HtDivider(indent = if (icon != null) HtSpace.lg + 32.dp + HtSpace.md else HtSpace.lg)
}
