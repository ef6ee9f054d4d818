/*
 * Renders three news-feed screens: a front page built from the visible sections, the list for a
 * single section, and an index of every visible section. Each screen collects the repository's
 * news state, the settings and the read ids as lifecycle-aware state, so it recomposes whenever
 * any of them emits. The front page and the section screen share the same parts: a top bar with
 * FeedActions, a pull-to-refresh list from RefreshableList, and LazyListScope helpers that add the
 * error banner, the empty or loading placeholders and the story items. Every refresh path calls
 * repository.refreshAsync(), and the NewsState loading flag decides whether spinners or skeletons
 * appear. The all-sections index uses a plain LazyColumn with no pull-to-refresh.
 */
package app.solreto.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.solreto.R
import app.solreto.data.FeedSources
import app.solreto.data.NewsState
import app.solreto.model.Story
import app.solreto.ui.Format
import app.solreto.ui.LocalApp
import app.solreto.ui.components.Dateline
import app.solreto.ui.components.LeadStory
import app.solreto.ui.components.LeadStorySkeleton
import app.solreto.ui.components.SectionSwatch
import app.solreto.ui.components.StoryRow
import app.solreto.ui.components.StoryRowSkeleton
import app.velsatec.design.components.HtButton
import app.velsatec.design.components.HtButtonStyle
import app.velsatec.design.components.HtEmptyState
import app.velsatec.design.components.HtErrorState
import app.velsatec.design.components.HtIconButton
import app.velsatec.design.components.HtLoadingIndicator
import app.velsatec.design.components.HtSectionHeader
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.components.HtTopBarStyle
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The news feeds: the front page, a single section and the list of all sections,
 * built on the VelsaTec design kit. This formatter renders the front-page dateline.
 */
private val datelineFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)

/** Whether the list has been scrolled at all. */
@Composable
private fun isScrolled(listState: LazyListState): Boolean =
    remember(listState) {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // pixel. The remember is keyed on listState, so a new list state gets a fresh derivation.
        derivedStateOf {
            // The index check covers lists scrolled past the first item. The offset check covers a
            // partial scroll inside the first item: index 0 with offset 12 gives true, and index 0
            // with offset 0 gives false.
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
        }
    }.value

/**
 * Loading takes precedence over the timestamp, so a refresh in flight shows the updating text even
 * when an older update time exists. An updatedAt of 0 or less counts as never updated.
 */
@Composable
private fun updatedSubtitle(state: NewsState): String =
    when {
        state.loading -> stringResource(R.string.updating)
        state.updatedAt > 0L -> stringResource(R.string.updated_ago, Format.ago(state.updatedAt))
        else -> stringResource(R.string.never_updated)
    }

/** Top-bar actions for the feeds: refresh (swapping to a spinner while loading) + settings. */
@Composable
private fun FeedActions(
    loading: Boolean,
    onRefresh: () -> Unit,
    onSettings: () -> Unit,
) {
    // The fixed 48dp box holds either the spinner or the refresh button, so the slot keeps the
    // same size when loading toggles and the settings button beside it stays in place.
    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        if (loading) {
            HtLoadingIndicator(
                size = 24.dp,
                contentDescription = stringResource(R.string.updating),
            )
        } else {
            HtIconButton(Icons.Rounded.Refresh, stringResource(R.string.refresh), onClick = onRefresh)
        }
    }
    // Settings is shown in both states, unlike refresh, which is replaced by the spinner while
    // loading.
    HtIconButton(Icons.Rounded.Settings, stringResource(R.string.settings), onClick = onSettings)
}

/** Pull-to-refresh wrapping the list. */
@Composable
private fun RefreshableList(
    loading: Boolean,
    onRefresh: () -> Unit,
    listState: LazyListState,
    bottom: PaddingValues,
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit,
) {
    // The same state object goes to both the box and the custom indicator, so the indicator
    // follows the pull gesture that the box detects.
    val pullState = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = loading,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
        state = pullState,
        // The library default indicator is Material-themed; tint it to the VelsaTec
        // accent so the pull gesture matches the rest of the surface.
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullState,
                isRefreshing = loading,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = VelsaTec.colors.surfaceRaised,
                color = VelsaTec.accent.accent,
            )
        },
    ) {
        // Callers supply the items through content. The bottom padding adds the caller's bottom
        // inset to the x3l spacing, so the last item can scroll clear of the bottom bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                top = HtSpace.xs,
                // clear the bottom inset.
                bottom = bottom.calculateBottomPadding() + HtSpace.x3l,
            ),
            content = content,
        )
    }
}

/** A quiet note with a retry that the last refresh failed — shown only when we already have news. */
private fun LazyListScope.errorBanner(state: NewsState, onRetry: () -> Unit) {
    // The banner is hidden while a refresh is running, so it disappears during a retry and comes
    // back only if that retry fails too. This function does not check whether the list is empty;
    // both screens call it only after their empty check has returned early.
    if (state.error != null && !state.loading) {
        // The fixed key keeps the banner's identity stable in the lazy list across recompositions.
        item(key = "error_banner") {
            Row(
                modifier =
                    Modifier
                        .padding(horizontal = HtSpace.lg, vertical = HtSpace.sm)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(HtRadius.md))
                        .background(VelsaTec.colors.warningSoft)
                        .padding(start = HtSpace.lg, top = HtSpace.xs, end = HtSpace.xs, bottom = HtSpace.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it carries the
                // message.
                Icon(
                    imageVector = Icons.Rounded.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = VelsaTec.colors.onSurfaceMuted,
                )
                Spacer(Modifier.width(HtSpace.md))
                // weight(1f) lets the text take the remaining width and pushes the retry button to
                // the end of the row.
                Text(
                    text = stringResource(R.string.update_failed_banner),
                    modifier = Modifier.weight(1f),
                    color = VelsaTec.colors.onSurface,
                    style = VelsaTec.type.bodySmall,
                )
                HtButton(
                    label = stringResource(R.string.retry),
                    onClick = onRetry,
                    style = HtButtonStyle.Text,
                    contentPadding = PaddingValues(horizontal = HtSpace.md, vertical = HtSpace.sm),
                )
            }
        }
    }
}

/**
 * The "nothing to show" slot: skeleton rows while a fetch is in flight, the offline
 * state when the fetch failed, the plain empty state otherwise.
 */
private fun LazyListScope.noStories(
    state: NewsState,
    emptyTitle: Int,
    emptyBody: Int,
    onRetry: () -> Unit,
) {
    // Loading is checked first, so skeletons appear even when an error from the previous attempt
    // is still set. The offline state shows only once the fetch has stopped.
    when {
        state.loading -> {
            item(key = "sk_lead") { LeadStorySkeleton() }
            // This produces keys sk_0 to sk_3, which cannot clash with sk_lead.
            items(4, key = { "sk_$it" }) { StoryRowSkeleton() }
        }
        // The offline state uses its own fixed strings and ignores emptyTitle and emptyBody.
        state.error != null ->
            item(key = "offline") {
                HtErrorState(
                    title = stringResource(R.string.offline_title),
                    body = stringResource(R.string.offline_body),
                    modifier = Modifier.padding(top = HtSpace.x3l),
                    art = ComposableSingletonsFeedScreensKt.offlineVignette,
                    retryLabel = stringResource(R.string.retry),
                    onRetry = onRetry,
                )
            }
        else ->
            item(key = "empty") {
                // The empty state's refresh action reuses onRetry, so it triggers the same refresh
                // as the retry buttons.
                HtEmptyState(
                    title = stringResource(emptyTitle),
                    body = stringResource(emptyBody),
                    modifier = Modifier.padding(top = HtSpace.x3l),
                    art = ComposableSingletonsFeedScreensKt.emptyVignette,
                    actionLabel = stringResource(R.string.refresh),
                    onAction = onRetry,
                )
            }
    }
}

/**
 * A section's story block: the first story is a [LeadStory] when [leadFirst] is set
 * and it has an image, every other story a [StoryRow] with a hairline above all but
 * the first.
 */
private fun LazyListScope.storyList(
    sectionId: String,
    stories: List<Story>,
    read: Set<String>,
    leadFirst: Boolean,
    onOpenStory: (Story) -> Unit,
) {
    // Keys combine the section id with the story id. A story id therefore yields a distinct key
    // under each section that lists it in the same LazyColumn.
    stories.forEachIndexed { i, story ->
        item(key = "${sectionId}_${story.id}") {
            // A lead card needs an image. Without one, the first story falls back to a row, and
            // divider stays false because i is 0.
            if (i == 0 && leadFirst && story.imageUrl != null) {
                LeadStory(
                    story = story,
                    read = story.id in read,
                    onClick = { onOpenStory(story) },
                )
            } else {
                // The divider is drawn only from the second story on. A first story that falls
                // back to a row therefore has no hairline above it.
                StoryRow(
                    story = story,
                    read = story.id in read,
                    onClick = { onOpenStory(story) },
                    divider = i > 0,
                )
            }
        }
    }
}

/** Home — today's front page: the top stories of each visible section, de-duplicated. */
@Composable
fun HomeScreen(
    bottom: PaddingValues,
    onOpenStory: (Story) -> Unit,
    onOpenSection: (String) -> Unit,
    onSettings: () -> Unit,
) {
    // The app container from the composition local provides the repository, settings and read
    // store used throughout this screen.
    val app = LocalApp.current
    val news by app.repository.state.collectAsStateWithLifecycle()
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val read by app.readStore.ids.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()

    // Build the front page: each section claims the stories it shows so nothing
    // repeats in later sections, then sections left empty are dropped.
    val sections =
        remember(news, settings) {
            // The claimed set is shared across the map, so sections earlier in visibleSections get
            // first pick. For example, if a story appears in both TOP and a later section, TOP
            // takes it and the later section's pool skips it.
            val claimed = HashSet<String>()
            settings.visibleSections
                .map { s ->
                    val pool = news.section(s.id, settings.hiddenSources).filterNot { it.id in claimed }
                    // TOP takes up to 5 stories and every other section up to 3. A pool shorter
                    // than the limit is taken whole, and an empty pool yields no stories.
                    val stories = pool.take(if (s.id == FeedSources.TOP) 5 else 3)
                    stories.forEach { claimed += it.id }
                    // Only the stories actually shown are claimed, so a story beyond a section's
                    // limit can still appear in a later section.
                    Triple(s, settings.sectionLabel(s), stories)
                }.filter { it.third.isNotEmpty() }
        }
    // The remember has no keys, so the date is formatted once and kept for as long as this screen
    // stays in composition.
    val dateline = remember { LocalDate.now().format(datelineFmt) }

    Column(Modifier.fillMaxSize()) {
        val subtitle = updatedSubtitle(news)
        val scrolled = isScrolled(listState)
        HtTopBar(
            title = stringResource(R.string.app_name),
            subtitle = subtitle,
            scrolled = scrolled,
            actions = { FeedActions(news.loading, { app.repository.refreshAsync() }, onSettings) },
        )
        // The pull indicator reflects loading only when there are sections to show. With no
        // sections, the skeletons from noStories show the loading state instead.
        RefreshableList(
            loading = news.loading && sections.isNotEmpty(),
            onRefresh = { app.repository.refreshAsync() },
            listState = listState,
            bottom = bottom,
        ) {
            // Returning from the content lambda adds nothing but the placeholder, so neither the
            // banner nor any section is built.
            if (sections.isEmpty()) {
                noStories(news, R.string.empty_title, R.string.empty_body) { app.repository.refreshAsync() }
                return@RefreshableList
            }
            errorBanner(news) { app.repository.refreshAsync() }
            // When the first section is TOP, it gets the dated front-page line instead of a
            // section header. Any other section, and TOP itself if it is not first, gets a header
            // with a see-all action.
            sections.forEachIndexed { sIdx, (section, label, stories) ->
                if (sIdx == 0 && section.id == FeedSources.TOP) {
                    item(key = "dateline") {
                        val text = stringResource(R.string.front_page_dateline, dateline)
                        Dateline(text = text, sectionId = section.id, modifier = Modifier.padding(top = HtSpace.sm, bottom = HtSpace.xs))
                    }
                } else {
                    item(key = "h_${section.id}") {
                        Column {
                            // The spacer adds a gap above every header except one in the first
                            // position.
                            if (sIdx > 0) Spacer(Modifier.height(HtSpace.sm))
                            HtSectionHeader(
                                title = label,
                                actionLabel = stringResource(R.string.see_all),
                                onAction = { onOpenSection(section.id) },
                                leading = { SectionSwatch(section.id, size = 28.dp) },
                            )
                        }
                    }
                }
                // Only the first section may open with a lead card; later sections start with
                // plain rows.
                storyList(section.id, stories, read, leadFirst = sIdx == 0, onOpenStory = onOpenStory)
                // A separator goes between sections but not after the last one. For example, three
                // sections get two separators.
                if (sIdx < sections.lastIndex) {
                    item(key = "sep_${section.id}", content = ComposableSingletonsFeedScreensKt.dividerItem)
                }
            }
        }
    }
}

/**
 * A single section. When [isTab] is set the header is the Large bar with the updated
 * note beneath the title; otherwise it is the Compact bar with a back button. An
 * unknown [sectionId] gets an empty title.
 */
@Composable
fun SectionScreen(
    sectionId: String,
    isTab: Boolean,
    bottom: PaddingValues,
    onOpenStory: (Story) -> Unit,
    onBack: (() -> Unit)?,
    onSettings: () -> Unit,
) {
    val app = LocalApp.current
    val news by app.repository.state.collectAsStateWithLifecycle()
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val read by app.readStore.ids.collectAsStateWithLifecycle()

    // The remember is keyed on hiddenSources rather than on the whole settings, so changes such as
    // section labels do not re-filter the stories.
    val stories =
        remember(news, settings.hiddenSources, sectionId) {
            news.section(sectionId, settings.hiddenSources)
        }
    // The section's label, or empty for an unknown id.
    val section = FeedSources.byId(sectionId)
    // An unknown sectionId gives a null section, so the title falls back to an empty string.
    val name = section?.let { settings.sectionLabel(it) }.orEmpty()
    val listState = rememberLazyListState()

    Column(Modifier.fillMaxSize()) {
        // A tab uses the Large bar and an opened section the Compact one. onBack is passed as the
        // navigation action in both cases.
        val style = if (isTab) HtTopBarStyle.Large else HtTopBarStyle.Compact
        // Without a subtitle, the non-tab bar leaves the updated note to the dateline item below.
        val subtitle = if (isTab) updatedSubtitle(news) else null
        val back = stringResource(R.string.back)
        val scrolled = isScrolled(listState)
        HtTopBar(
            title = name,
            style = style,
            subtitle = subtitle,
            onNavigate = onBack,
            navigationLabel = back,
            scrolled = scrolled,
            actions = { FeedActions(news.loading, { app.repository.refreshAsync() }, onSettings) },
        )
        // As on the front page, the pull indicator is tied to loading only when stories exist; an
        // empty section shows skeletons instead.
        RefreshableList(
            loading = news.loading && stories.isNotEmpty(),
            onRefresh = { app.repository.refreshAsync() },
            listState = listState,
            bottom = bottom,
        ) {
            if (stories.isEmpty()) {
                noStories(news, R.string.empty_section_title, R.string.empty_section_body) { app.repository.refreshAsync() }
                return@RefreshableList
            }
            errorBanner(news) { app.repository.refreshAsync() }
            // The fixed key "dateline" is unique here, because this list holds at most one
            // dateline item.
            item(key = "dateline") {
                // A tab already shows the updated note in its top bar; an opened
                // section appends it here.
                val count = pluralStringResource(R.plurals.story_count, stories.size, stories.size)
                // For an opened section, the text becomes the story count, a middle dot and then
                // the same subtitle a tab would show in its bar.
                val text = if (isTab) count else "$count · ${updatedSubtitle(news)}"
                Dateline(text = text, sectionId = sectionId, modifier = Modifier.padding(top = HtSpace.sm, bottom = HtSpace.xs))
            }
            // Every section opens with a lead card when its first story has an image.
            storyList(sectionId, stories, read, leadFirst = true, onOpenStory = onOpenStory)
        }
    }
}

/** "All" — every visible section, then a row that opens Settings to manage them. */
@Composable
fun AllSectionsScreen(
    bottom: PaddingValues,
    onOpenSection: (String) -> Unit,
    onSettings: () -> Unit,
) {
    val app = LocalApp.current
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val news by app.repository.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // The colour set is read once in composable scope and then used inside the item lambdas below.
    val colors = VelsaTec.colors

    Column(Modifier.fillMaxSize()) {
        val title = stringResource(R.string.sections_title)
        val scrolled = isScrolled(listState)
        HtTopBar(
            title = title,
            scrolled = scrolled,
            actions = {
                HtIconButton(Icons.Rounded.Settings, stringResource(R.string.settings), onClick = onSettings)
            },
        )
        // This screen uses a plain LazyColumn with no pull-to-refresh. It still reads news, but
        // only to count stories, and uses the same bottom-inset padding as RefreshableList.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding =
                PaddingValues(
                    top = HtSpace.sm,
                    bottom = bottom.calculateBottomPadding() + HtSpace.x3l,
                ),
        ) {
            val sections = settings.visibleSections
            // Rows are keyed by section id. Each row re-filters that section's stories with the
            // hidden sources on every composition, only to show the count.
            items(sections, key = { it.id }) { section ->
                val count = news.section(section.id, settings.hiddenSources).size
                // The whole row is one click target with a button role, which opens the section.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button, onClick = { onOpenSection(section.id) })
                            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SectionSwatch(section.id, size = 28.dp)
                    Spacer(Modifier.width(HtSpace.lg))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(text = settings.sectionLabel(section), style = VelsaTec.type.titleMedium, color = colors.onSurface)
                        Text(
                            text = pluralStringResource(R.plurals.story_count, count, count),
                            style = VelsaTec.type.bodySmall,
                            color = colors.onSurfaceSubtle,
                        )
                    }
                }
            }
            // This row always follows the sections, even when visibleSections is empty.
            item(key = "manage") {
                // Opens Settings to manage the sections.
                val manage = stringResource(R.string.sections_manage)
                val summary = stringResource(R.string.sections_manage_summary)
                // The top padding sits before clickable, so the gap above the row is not tappable.
                // The inner padding comes after clickable, so it stays inside the touch area.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = HtSpace.lg)
                            .clickable(role = Role.Button, onClick = onSettings)
                            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The tinted square uses the accent-soft colours, setting this row apart from
                    // the section rows above.
                    Box(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(HtRadius.sm))
                                .background(VelsaTec.accent.accentSoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has no content description because the title text beside it
                        // names the action.
                        Icon(
                            imageVector = Icons.Rounded.Tune,
                            contentDescription = null,
                            tint = VelsaTec.accent.onAccentSoft,
                        )
                    }
                    Spacer(Modifier.width(HtSpace.lg))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The title uses the strong accent colour instead of onSurface, matching
                        // the accent square beside it.
                        Text(text = manage, style = VelsaTec.type.titleMedium, color = VelsaTec.accent.accentStrong)
                        Text(text = summary, style = VelsaTec.type.bodySmall, color = colors.onSurfaceSubtle)
                    }
                }
            }
        }
    }
}
