/*
 * Renders the settings screen as a scrollable list of sections: city, section order and
 * visibility, reading, theme, ad blocking, feed sources, hidden sources, and an about block. Each
 * control reads from the `settings` and `adBlocker.status` streams of `app`, which come from
 * `LocalApp`. Each change writes back through `app.settings.update` with a copied settings object,
 * and the UI then recomposes from the new stream value rather than keeping its own copy. The only
 * screen-local state is the city being typed, whether the feed list is expanded, and the list
 * scroll position. `List.move` holds the reorder arithmetic for the section arrows.
 */
package app.solreto.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RssFeed
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.solreto.R
import app.solreto.data.FeedSources
import app.solreto.data.ThemeMode
import app.solreto.ui.Format
import app.solreto.ui.LocalApp
import app.solreto.ui.components.SectionSwatch
import app.velsatec.design.brand.MadeByVelsaTec
import app.velsatec.design.components.HtButton
import app.velsatec.design.components.HtButtonStyle
import app.velsatec.design.components.HtChip
import app.velsatec.design.components.HtDivider
import app.velsatec.design.components.HtIconButton
import app.velsatec.design.components.HtSettingsRow
import app.velsatec.design.components.HtSettingsSection
import app.velsatec.design.components.HtSlider
import app.velsatec.design.components.HtSwitch
import app.velsatec.design.components.HtTextField
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.components.HtTopBarStyle
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The caller supplies two navigation callbacks. `onBack` is wired to the top bar's navigation
 * icon, and `onShowcase` fires only on a long press of the version row. Every other action goes
 * through `app.settings`, `app.repository` or `AdBlockUpdate`, never through the caller.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onShowcase: () -> Unit) {
    val app = LocalApp.current
    val context = LocalContext.current
    // Both streams are collected with lifecycle awareness, so collection pauses while the screen
    // is below the started state. Every read of `settings` and `adblock` below sees the latest
    // emitted value.
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val adblock by app.adBlocker.status.collectAsStateWithLifecycle()
    // This scope is tied to the composition, so the ad-block refresh launched from the update
    // button is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // The starting value comes from the settings only once, when the screen first composes. After
    // that the field holds the user's typing, and a later change to `settings.city` made elsewhere
    // does not overwrite it.
    var city by remember { mutableStateOf(settings.city) }
    // Collapsed by default. The state lives outside the `LazyColumn`, so it survives the feeds
    // item scrolling out of view, but it resets each time the screen is reopened.
    var feedsExpanded by remember { mutableStateOf(false) }

    // Scroll-aware top bar: reacts once the list has moved past its rest position.
    val listState = rememberLazyListState()
    // `derivedStateOf` means readers recompose only when the boolean flips, not on every scrolled
    // pixel. For example, index 0 with offset 0 gives false, and any offset above 0 gives true.
    val scrolled by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
    }

    val colors = VelsaTec.colors

    // Looked up once and remembered. A lookup failure or a null version name both show an em dash
    // instead of crashing the screen.
    val versionName = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "—"
    }

    Column(Modifier.fillMaxSize()) {
        HtTopBar(
            title = stringResource(R.string.settings),
            style = HtTopBarStyle.Compact,
            onNavigate = onBack,
            navigationLabel = stringResource(R.string.back),
            scrolled = scrolled,
        )

        // `imePadding` shrinks the list while the keyboard is open, so the city field stays
        // reachable. Each item has a stable string key, which lets the lazy list keep item state
        // across recompositions.
        LazyColumn(
            modifier = Modifier.fillMaxSize().imePadding(),
            state = listState,
            contentPadding = PaddingValues(top = HtSpace.sm, bottom = HtSpace.x4l),
        ) {
            // ── Local ────────────────────────────────────────────────
            item(key = "local") {
                HtSettingsSection(
                    title = stringResource(R.string.settings_local),
                    footer = stringResource(R.string.settings_city_hint),
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(HtSpace.lg),
                        horizontalArrangement = Arrangement.spacedBy(HtSpace.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HtTextField(
                            value = city,
                            onValueChange = { city = it },
                            label = stringResource(R.string.settings_city),
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        )
                        // Trims before comparing, so "  Rome " and "Rome" count as the same city.
                        // The city is saved, and a repository refresh started, only when the
                        // trimmed text is non-empty and differs from the stored city. Focus is
                        // cleared in every case, so the keyboard closes even when nothing is
                        // saved.
                        val commit = {
                            val c = city.trim()
                            if (c.isNotEmpty() && c != settings.city) {
                                app.settings.update { it.copy(city = c) }
                                app.repository.refreshAsync()
                            }
                            focus.clearFocus()
                        }
                        // The enabled rule repeats the commit condition, so the button is active
                        // only when pressing it would actually save something.
                        HtButton(
                            label = stringResource(R.string.settings_save),
                            onClick = commit,
                            enabled = city.trim().isNotEmpty() && city.trim() != settings.city,
                            modifier = Modifier.padding(top = HtSpace.xs),
                            contentPadding = PaddingValues(
                                horizontal = HtSpace.xl,
                                vertical = HtSpace.md,
                            ),
                        )
                    }
                }
            }

            // ── Sections ─────────────────────────────────────────────
            item(key = "sections") {
                HtSettingsSection(
                    title = stringResource(R.string.settings_sections),
                    footer = stringResource(R.string.settings_sections_footer),
                ) {
                    // Rows follow the persisted order. An id that `FeedSources` does not recognise
                    // is skipped, but the index still counts it, so the arrow enable checks and
                    // move positions are taken against the full stored list.
                    settings.sectionOrder.forEachIndexed { index, id ->
                        val section = FeedSources.byId(id) ?: return@forEachIndexed
                        val label = settings.sectionLabel(section)
                        // A section is shown unless its id is in `hiddenSections`. Hidden sections
                        // still get a row here, drawn in the subtle colour so they can be switched
                        // back on.
                        val visible = id !in settings.hiddenSections
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 56.dp)
                                .padding(start = HtSpace.lg, end = HtSpace.md),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The swatch and the spacer that follows fix the text's start
                            // position, which the divider indent below relies on.
                            SectionSwatch(id, size = 28.dp)
                            Spacer(Modifier.width(HtSpace.md))
                            Text(
                                label,
                                modifier = Modifier.weight(1f),
                                color = if (visible) colors.onSurface else colors.onSurfaceSubtle,
                                style = VelsaTec.type.bodyLarge,
                            )
                            // a11y: the move controls have no text label, so give
                            // TalkBack a name that includes the section.
                            HtIconButton(
                                Icons.Rounded.KeyboardArrowUp,
                                contentDescription = stringResource(R.string.settings_move_up, label),
                                onClick = {
                                    app.settings.update { it.copy(sectionOrder = it.sectionOrder.move(index, index - 1)) }
                                },
                                enabled = index > 0,
                                tint = colors.onSurfaceMuted,
                            )
                            // Down is disabled on the last stored position. Up is disabled at
                            // index 0. Both arrows call `move` with the neighbouring index. For
                            // example, with the order [a, b, c], pressing down on a calls move(0,
                            // 1), giving [b, a, c].
                            HtIconButton(
                                Icons.Rounded.KeyboardArrowDown,
                                contentDescription = stringResource(R.string.settings_move_down, label),
                                onClick = {
                                    app.settings.update { it.copy(sectionOrder = it.sectionOrder.move(index, index + 1)) }
                                },
                                enabled = index < settings.sectionOrder.size - 1,
                                tint = colors.onSurfaceMuted,
                            )
                            Spacer(Modifier.width(HtSpace.xs))
                            // The switch shows "visible", so turning it on removes the id from
                            // `hiddenSections` and turning it off adds it. The update builds the
                            // new value from the settings passed into the lambda, not from the
                            // rendered snapshot.
                            HtSwitch(
                                checked = visible,
                                onCheckedChange = {
                                    app.settings.update { s ->
                                        s.copy(hiddenSections = if (it) s.hiddenSections - id else s.hiddenSections + id)
                                    }
                                },
                            )
                        }
                        // The divider goes only between rows. Its indent of lg + 28dp + md matches
                        // the row's start padding plus the swatch and spacer, so the line begins
                        // under the label text.
                        if (index < settings.sectionOrder.lastIndex) {
                            HtDivider(indent = HtSpace.lg + 28.dp + HtSpace.md)
                        }
                    }
                }
            }

            // ── Reading ──────────────────────────────────────────────
            item(key = "reading") {
                HtSettingsSection(title = stringResource(R.string.settings_reading)) {
                    // The row and its switch change the same flag. A tap anywhere on the row
                    // inverts the current value, while the switch sets the value it reports.
                    HtSettingsRow(
                        title = stringResource(R.string.settings_reader_first),
                        subtitle = stringResource(R.string.settings_reader_first_summary),
                        icon = Icons.Rounded.AutoStories,
                        onClick = { app.settings.update { it.copy(openReaderFirst = !it.openReaderFirst) } },
                        selected = false,
                    ) {
                        HtSwitch(
                            checked = settings.openReaderFirst,
                            onCheckedChange = { app.settings.update { s -> s.copy(openReaderFirst = it) } },
                        )
                    }
                    // Text-size slider under the toggle.
                    Column(Modifier.padding(horizontal = HtSpace.lg, vertical = HtSpace.md)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                stringResource(R.string.settings_text_size),
                                modifier = Modifier.weight(1f),
                                color = colors.onSurface,
                                style = VelsaTec.type.bodyLarge,
                            )
                            // Shows the scale as a whole percentage. For example, 1.2 becomes 120
                            // and 0.9 becomes 90.
                            Text(
                                "${(settings.textScale * 100).roundToInt()}%",
                                color = VelsaTec.accent.accentStrong,
                                style = VelsaTec.type.labelLarge,
                            )
                        }
                        // Live preview of the reader's body typography at the
                        // chosen scale, size and leading both scaled.
                        val base = VelsaTec.type.editorial.readerBody
                        // The preview multiplies both font size and line height by the scale, so
                        // the spacing matches the reader. For example, a base of 18sp at scale 1.2
                        // previews at 21.6sp.
                        Text(
                            text = "Aa",
                            color = colors.onSurfaceMuted,
                            style = base.copy(
                                fontSize = base.fontSize * settings.textScale,
                                lineHeight = base.lineHeight * settings.textScale,
                            ),
                            modifier = Modifier.padding(top = HtSpace.xs),
                        )
                        // Seven steps inside 0.8..1.6 give nine stop positions, spaced 0.1 apart.
                        HtSlider(
                            value = settings.textScale,
                            onValueChange = { v ->
                                app.settings.update {
                                    // Snaps to one decimal before saving, which removes float
                                    // drift and any value between stops. For example, 1.2999999
                                    // becomes 13 / 10 = 1.3, and a dragged 1.27 also becomes 1.3.
                                    it.copy(textScale = (v * 10).roundToInt() / 10f)
                                }
                            },
                            valueRange = 0.8f..1.6f,
                            steps = 7, // → 0.8, 0.9, … 1.6
                        )
                    }
                }
            }

            // ── Appearance ───────────────────────────────────────────
            item(key = "appearance") {
                HtSettingsSection(title = stringResource(R.string.settings_appearance)) {
                    Column(Modifier.padding(HtSpace.lg)) {
                        Text(
                            stringResource(R.string.settings_theme),
                            color = colors.onSurface,
                            style = VelsaTec.type.bodyLarge,
                        )
                        Spacer(Modifier.height(HtSpace.md))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // One chip is drawn per `ThemeMode` entry, in declaration order. The
                            // selected chip is the one equal to the stored theme, and tapping a
                            // chip stores its mode.
                            ThemeMode.entries.forEach { mode ->
                                val label = stringResource(
                                    when (mode) {
                                        // This `when` is used as an expression over an enum, so it
                                        // must be exhaustive. Adding a new `ThemeMode` entry stops
                                        // the build until it has a label here.
                                        ThemeMode.SYSTEM -> R.string.theme_system
                                        ThemeMode.LIGHT -> R.string.theme_light
                                        ThemeMode.DARK -> R.string.theme_dark
                                    },
                                )
                                HtChip(
                                    label = label,
                                    selected = settings.theme == mode,
                                    onClick = { app.settings.update { it.copy(theme = mode) } },
                                )
                            }
                        }
                    }
                }
            }

            // ── Ad blocking ──────────────────────────────────────────
            item(key = "adblock") {
                // The remembered lambda formats a count with the default locale's grouping, then
                // turns commas into dots. Where the grouping separator is a comma, 12345 becomes
                // "12,345" and then "12.345". In other locales the replace changes nothing.
                val thousands = remember {
                    { n: Int ->
                        "%,d".format(n).replace(',', '.')
                    }
                }
                HtSettingsSection(
                    title = stringResource(R.string.settings_adblock),
                    footer = stringResource(R.string.settings_adblock_lists),
                ) {
                    // Rule counts are shown only once the blocker reports ready. Until then the
                    // row title is a loading message.
                    val rulesText = if (adblock.ready) {
                        stringResource(
                            R.string.settings_adblock_rules,
                            thousands(adblock.networkRules),
                            thousands(adblock.cosmeticRules),
                        )
                    } else {
                        stringResource(R.string.settings_adblock_loading)
                    }
                    // A non-null status message takes priority. Otherwise a positive `updatedAt`
                    // shows the time since the last update, and zero or less falls back to the
                    // bundled-lists text.
                    val status = adblock.message
                        ?: if (adblock.updatedAt > 0L) {
                            stringResource(R.string.settings_adblock_updated, Format.ago(adblock.updatedAt))
                        } else {
                            stringResource(R.string.settings_adblock_bundled)
                        }
                    HtSettingsRow(
                        title = rulesText,
                        subtitle = status,
                        icon = Icons.Rounded.Shield,
                        showDivider = false,
                    )
                    // Launches `AdBlockUpdate` in the screen's scope. While `adblock.updating` is
                    // true, the button is disabled and its label switches, which prevents
                    // overlapping refreshes from this button.
                    HtButton(
                        label = stringResource(
                            if (adblock.updating) R.string.settings_adblock_updating
                            else R.string.settings_adblock_update,
                        ),
                        onClick = { scope.launch { AdBlockUpdate(app)() } },
                        enabled = !adblock.updating,
                        style = HtButtonStyle.Tonal,
                        leadingIcon = Icons.Rounded.Refresh,
                        modifier = Modifier.padding(
                            start = HtSpace.lg,
                            end = HtSpace.lg,
                            bottom = HtSpace.lg,
                        ),
                    )
                }
            }

            // ── Sources ──────────────────────────────────────────────
            item(key = "feeds") {
                HtSettingsSection(
                    title = stringResource(R.string.settings_feeds),
                    footer = stringResource(R.string.settings_feeds_footer),
                ) {
                    // Only sections that have direct feeds take part. `all` flattens their feeds,
                    // so the summary counts feeds and not sections.
                    val direct = FeedSources.sections.filter { it.directFeeds.isNotEmpty() }
                    val all = direct.flatMap { it.directFeeds }
                    // A feed counts as enabled when its id is not in `disabledFeeds`. For example,
                    // three sections with 2, 3 and 1 feeds and one id disabled give the summary
                    // arguments 5 and 6.
                    val enabled = all.count { it.id !in settings.disabledFeeds }
                    val label = stringResource(R.string.settings_feeds_summary, enabled, all.size)
                    // Tapping the summary flips the local expansion flag. The divider under the
                    // summary is drawn only when feed rows follow it, and the arrow icon carries
                    // no description because the row text already names it.
                    HtSettingsRow(
                        title = label,
                        icon = Icons.Rounded.RssFeed,
                        onClick = { feedsExpanded = !feedsExpanded },
                        showDivider = feedsExpanded,
                        selected = false,
                        trailing = {
                            Icon(
                                if (feedsExpanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                                contentDescription = null,
                                tint = colors.onSurfaceSubtle,
                            )
                        },
                    )
                    if (feedsExpanded) {
                        direct.forEachIndexed { gi, section ->
                            val group = settings.sectionLabel(section).uppercase()
                            // The first group header gets less top padding, because it sits right
                            // under the summary row. The headers use the same section labels as
                            // the sections list, in upper case.
                            Text(
                                group,
                                modifier = Modifier.padding(
                                    start = HtSpace.lg,
                                    top = if (gi == 0) HtSpace.md else HtSpace.lg,
                                    bottom = HtSpace.xs,
                                ),
                                color = colors.onSurfaceSubtle,
                                style = VelsaTec.type.overline,
                            )
                            // The row click flips this feed's membership in `disabledFeeds`. The
                            // switch instead sets membership from its checked value, where on
                            // means not disabled. Dividers are drawn only between feeds of the
                            // same group.
                            section.directFeeds.forEachIndexed { fi, feed ->
                                HtSettingsRow(
                                    title = feed.name,
                                    onClick = {
                                        app.settings.update { s ->
                                            s.copy(
                                                disabledFeeds = if (feed.id in s.disabledFeeds) {
                                                    s.disabledFeeds - feed.id
                                                } else {
                                                    s.disabledFeeds + feed.id
                                                },
                                            )
                                        }
                                    },
                                    showDivider = fi < section.directFeeds.lastIndex,
                                    selected = false,
                                ) {
                                    HtSwitch(
                                        checked = feed.id !in settings.disabledFeeds,
                                        onCheckedChange = {
                                            app.settings.update { s ->
                                                s.copy(
                                                    disabledFeeds = if (it) {
                                                        s.disabledFeeds - feed.id
                                                    } else {
                                                        s.disabledFeeds + feed.id
                                                    },
                                                )
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Hidden sources ───────────────────────────────────────
            item(key = "hidden") {
                val title = stringResource(R.string.settings_hidden_sources)
                // The footer shows only when no sources are hidden. When the list has entries, a
                // null footer is passed.
                val footer = if (settings.hiddenSources.isEmpty()) {
                    stringResource(R.string.settings_hidden_none)
                } else {
                    null
                }
                HtSettingsSection(title = title, footer = footer) {
                    // An empty list still shows one placeholder row, so the section never
                    // collapses to just a title.
                    if (settings.hiddenSources.isEmpty()) {
                        HtSettingsRow(
                            title = stringResource(R.string.settings_hidden_empty),
                            icon = Icons.Rounded.VisibilityOff,
                            showDivider = false,
                            selected = false,
                        )
                    } else {
                        // Sorted on every composition, so rows appear in natural order whatever
                        // order the set holds. The last row skips its divider.
                        val hidden = settings.hiddenSources.sorted()
                        hidden.forEachIndexed { index, source ->
                            HtSettingsRow(
                                title = source,
                                showDivider = index < hidden.lastIndex,
                                selected = false,
                            ) {
                                // Removes just this source from `hiddenSources`. The description
                                // includes the source name, so each close button is announced
                                // distinctly.
                                HtIconButton(
                                    Icons.Rounded.Close,
                                    contentDescription = stringResource(R.string.settings_unhide, source),
                                    onClick = {
                                        app.settings.update { it.copy(hiddenSources = it.hiddenSources - source) }
                                    },
                                )
                            }
                        }
                    }
                }
            }

            // ── About / Refresh ──────────────────────────────────────
            item(key = "about") {
                HtSettingsSection(title = stringResource(R.string.settings_about)) {
                    // Starts a repository refresh without any confirmation or progress display on
                    // this screen.
                    HtSettingsRow(
                        title = stringResource(R.string.settings_refresh_now),
                        icon = Icons.Rounded.Refresh,
                        onClick = { app.repository.refreshAsync() },
                        selected = false,
                    )
                    // The showcase opens on a long press of the version row.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                role = Role.Button,
                                onLongClick = onShowcase,
                                onClick = {},
                            )
                            .defaultMinSize(minHeight = 56.dp)
                            .padding(horizontal = HtSpace.lg, vertical = HtSpace.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Decorative info badge in front of the version label. The whole row is
                        // one long-press target: `onClick` is empty, so a short tap does nothing,
                        // and the clickable is applied before the padding so the padded area
                        // responds too.
                        HtSettingsIcon()
                        Text(
                            stringResource(R.string.settings_version),
                            modifier = Modifier.weight(1f),
                            color = colors.onSurface,
                            style = VelsaTec.type.bodyLarge,
                        )
                        // Shows the fixed app name followed by the looked-up version, or the em
                        // dash fallback.
                        Text(
                            "Solreto $versionName",
                            color = colors.onSurfaceMuted,
                            style = VelsaTec.type.bodyMedium,
                        )
                    }
                }
            }

            item(key = "made_by") { MadeByVelsaTec() }
        }
    }
}

/**
 * Draws a 32dp rounded badge with an 18dp info icon centred in the accent-soft colours. The end
 * padding is applied before the size, so the gap to the label sits outside the badge. The icon has
 * no description because the row's text labels it.
 */
@Composable
private fun HtSettingsIcon() {
    Box(
        modifier = Modifier
            .padding(end = HtSpace.md)
            .size(32.dp)
            .clip(RoundedCornerShape(HtRadius.sm))
            .background(VelsaTec.accent.accentSoft),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Rounded.Info,
            contentDescription = null,
            tint = VelsaTec.accent.onAccentSoft,
            modifier = Modifier.size(18.dp),
        )
    }
}

/** Returns the list with the element at [from] moved to [to]; unchanged when [to] is out of range. */
private fun <T> List<T>.move(from: Int, to: Int): List<T> {
    // Works on a copy, so the receiver list is never changed.
    val m = toMutableList()
    // Only `to` is range-checked. When it falls outside the list, the original instance is
    // returned unchanged. `from` must already be a valid index, which the callers' indices from
    // `forEachIndexed` satisfy.
    return if (to < 0 || to >= m.size) this else {
        // The element is removed first, then inserted at `to` in the shortened list. For example,
        // move(2, 1) on [a, b, c] removes c, giving [a, b], then inserts at 1, giving [a, c, b].
        val item = m.removeAt(from)
        m.add(to, item)
        m
    }
}
