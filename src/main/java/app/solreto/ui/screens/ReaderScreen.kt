/*
 * Shows one story's articles in a reader that can switch between a cleaned article page and the
 * original site, plus two helper screens: one for a bare web page and one for a consent page.
 * ReaderScreen reads the story and settings from app-wide state flows. It drops articles from
 * hidden sources and keeps a saved index into what remains. An effect resolves the selected
 * article's link through app.resolver and then runs ArticleExtractor, moving a ReaderState from
 * Resolving through Loading to Ready, NotReadable or Failed. The body and the top-bar actions are
 * chosen from that state. The effect restarts when the URL, a retry counter or the resolver's
 * consent version changes, so finishing consent on ConsentScreen can send fresh input back to the
 * reader.
 */
package app.solreto.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.TextDecrease
import androidx.compose.material.icons.rounded.TextIncrease
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.solreto.R
import app.solreto.reader.ArticleExtractor
import app.solreto.reader.ReaderHtml
import app.solreto.reader.ReaderPalette
import app.solreto.ui.Format
import app.solreto.ui.LocalApp
import app.solreto.ui.components.SourceMark
import app.velsatec.design.components.HtChip
import app.velsatec.design.components.HtEmptyState
import app.velsatec.design.components.HtErrorState
import app.velsatec.design.components.HtIconButton
import app.velsatec.design.components.HtSkeleton
import app.velsatec.design.components.HtSnackbarHost
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.components.HtTopBarStyle
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Masking with 0xffffff drops the alpha byte before formatting six upper-case hex digits, so
 * opaque white gives "#FFFFFF" and any translucency is lost in the CSS string.
 */
private fun Color.hex(): String = "#%06X".format(toArgb() and 0xffffff)

/** Theme colours as CSS hex strings for the reader page. */
@Composable
private fun readerPalette(): ReaderPalette {
    val colors = VelsaTec.colors
    val accent = VelsaTec.accent
    // The arguments are positional, so their order must match ReaderPalette's constructor;
    // accentStrong fills two consecutive slots.
    return ReaderPalette(
        colors.isDark,
        colors.background.hex(),
        colors.onSurface.hex(),
        colors.onSurfaceMuted.hex(),
        colors.onSurfaceSubtle.hex(),
        colors.divider.hex(),
        accent.accentStrong.hex(),
        accent.accentStrong.hex(),
        accent.accent.hex(),
        colors.surfaceSunken.hex(),
    )
}

/**
 * Renders the reader for storyId, starting at article initialIndex. onOpenLink receives links
 * tapped inside the cleaned page, and onConsent receives the article URL when the resolver asks
 * for consent.
 */
@Composable
fun ReaderScreen(
    storyId: String,
    initialIndex: Int,
    onBack: () -> Unit,
    onOpenLink: (String) -> Unit,
    onConsent: (String) -> Unit,
) {
    val app = LocalApp.current
    val context = LocalContext.current
    // Both flows are collected only while the lifecycle is at least started, and every emission
    // recomposes the screen, which re-filters the articles and re-reads the text scale.
    val repoState by app.repository.state.collectAsStateWithLifecycle()
    val settings by app.settings.state.collectAsStateWithLifecycle()

    // A story id the repository no longer holds gives null, which leaves the article list empty
    // and makes the body show the gone state.
    val story = repoState.story(storyId)
    // Falls back to every article when all of its sources are hidden.
    val articles = story?.articles?.filter { it.source !in settings.hiddenSources }
        ?.ifEmpty { story.articles } ?: emptyList()

    // The index survives configuration changes but is not tied to the list's length, which can
    // shrink when a source is hidden.
    var index by rememberSaveable { mutableIntStateOf(initialIndex) }
    // Out-of-range values are pulled back in during composition, so with 3 articles an index of 5
    // becomes 2 and -1 becomes 0. With no articles the index is left alone and getOrNull below
    // yields null.
    if (articles.isNotEmpty() && (index < 0 || index >= articles.size)) {
        index = index.coerceIn(0, articles.lastIndex)
    }
    // True while the original site is shown instead of the cleaned reader page.
    var showSite by rememberSaveable(index) {
        // Keyed on index, so choosing another source starts again from the openReaderFirst
        // setting. Later changes to that setting do not flip an already created value.
        mutableStateOf(!settings.openReaderFirst)
    }
    // Not keyed on the article, so the previous article's state stays visible until the effect
    // sets Resolving again.
    var state by remember { mutableStateOf<ReaderState>(ReaderState.Resolving) }
    var overflowOpen by remember { mutableStateOf(false) }
    // Bumped by Retry and by Reload in reader mode. Each bump restarts the load effect and
    // recreates the SiteState.
    var attempt by remember { mutableIntStateOf(0) }
    // A fresh SiteState per article and attempt resets the blocked count and progress that the top
    // bar and progress bar read.
    val site = remember(index, attempt) { SiteState() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // A key of the load effect, so a change here re-runs resolution for the current article.
    val consentVersion by app.resolver.consentVersion.collectAsStateWithLifecycle()
    val palette = readerPalette()

    // Messages are read here because the effect below cannot call stringResource.
    val needConsent = stringResource(R.string.reader_need_consent)
    val noLink = stringResource(R.string.reader_no_link)
    val notReadable = stringResource(R.string.reader_not_readable)

    // Null whenever the list is empty, which the effect and most of the UI treat as nothing to
    // load.
    val currentArticle = articles.getOrNull(index)
    val currentUrl = currentArticle?.url

    // Keyed on the story, so switching between its articles does not mark it again.
    LaunchedEffect(storyId) { app.readStore.markRead(storyId) }

    // Keyed on the URL rather than the index. A key change cancels the running coroutine before
    // the new one starts.
    LaunchedEffect(currentUrl, attempt, consentVersion) {
        // With no article the state is left as it was.
        val a = currentArticle ?: return@LaunchedEffect
        state = ReaderState.Resolving

        // A null result means no article link. needsConsent is read only after resolve returns, to
        // choose between the consent prompt and the no-link message.
        val resolved = app.resolver.resolve(a.url)
        if (resolved == null) {
            val consent = app.resolver.needsConsent
            state = ReaderState.Failed(if (consent) needConsent else noLink, consent)
            return@LaunchedEffect
        }

        // Setting Loading first switches the skeleton label and makes pageUrl non-null, so the
        // site toggle and share action appear while extraction runs.
        state = ReaderState.Loading(resolved)
        // Extraction that succeeds but yields an unusable article and extraction that throws both
        // end in NotReadable, which still offers the resolved site.
        state = try {
            val article = ArticleExtractor.extract(resolved)
            if (article.isUsable) {
                ReaderState.Ready(resolved, article)
            } else {
                ReaderState.NotReadable(resolved, notReadable)
            }
        } catch (e: CancellationException) {
            throw e // another article, a retry or consent restarted the effect: leave its state alone
        } catch (e: Exception) {
            // With no message, the exception's simple class name goes into the text, for example
            // "SocketTimeoutException".
            ReaderState.NotReadable(
                resolved,
                context.getString(R.string.reader_load_error, e.message ?: e.javaClass.simpleName),
            )
        }
    }

    // Only states that carry a resolved URL give a page. In Resolving and Failed it is null, which
    // hides share, the site toggle and open-in-browser, and keeps the body out of site mode.
    val pageUrl = when (val s = state) {
        is ReaderState.Loading -> s.url
        is ReaderState.Ready -> s.url
        is ReaderState.NotReadable -> s.url
        else -> null
    }

    // Worked example for a step of 0.1: 1.0 gives 1.1 × 20 = 22, so 1.1. From 1.55 the sum 1.65 ×
    // 20 rounds to 33, giving 1.65, which is clamped to 1.6.
    fun adjustScale(delta: Float) {
        // Rounded to steps of 0.05 and kept between 0.8 and 1.6.
        app.settings.update {
            // Multiplying by 20 and rounding also removes float drift, for example 22.000002
            // becomes 22.
            val scaled = ((it.textScale + delta) * 20f).roundToInt() / 20f
            it.copy(textScale = scaled.coerceIn(0.8f, 1.6f))
        }
    }

    // The outer Box lets the snackbar host overlay the bottom of the column.
    Box(Modifier.fillMaxSize().background(VelsaTec.colors.background)) {
      Column(Modifier.fillMaxSize()) {
        // The title falls back from the article's source to the story's main source and then to an
        // empty string.
        HtTopBar(
            title = currentArticle?.source ?: story?.mainSource ?: "",
            subtitle = if (showSite && site.blocked > 0) {
                stringResource(R.string.blocked_count, site.blocked)
            } else null,
            style = HtTopBarStyle.Compact,
            navigationLabel = stringResource(R.string.back),
            onNavigate = onBack,
            divider = articles.size <= 1,
            actions = {
                if (pageUrl != null) {
                    // The icon and label name the mode a tap switches to, not the current one.
                    HtIconButton(
                        icon = if (showSite) Icons.AutoMirrored.Rounded.Article
                        else Icons.Rounded.Language,
                        contentDescription = stringResource(
                            if (showSite) R.string.reader_reader_mode
                            else R.string.reader_open_site,
                        ),
                        onClick = { showSite = !showSite },
                    )
                    // Read during composition because the click lambda below cannot call
                    // stringResource.
                    val shareChooser = stringResource(R.string.reader_share_chooser)
                    // Shares the resolved page URL rather than the article's original link, with
                    // the story title as subject when there is one.
                    HtIconButton(
                        icon = Icons.Rounded.Share,
                        contentDescription = stringResource(R.string.reader_share),
                        onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_SUBJECT, story?.title ?: currentArticle?.title)
                                    putExtra(Intent.EXTRA_TEXT, pageUrl)
                                }.let { Intent.createChooser(it, shareChooser) },
                            )
                        },
                    )
                }
                Box {
                    HtIconButton(
                        icon = Icons.Rounded.MoreVert,
                        contentDescription = stringResource(R.string.reader_more),
                        onClick = { overflowOpen = true },
                    )
                    DropdownMenu(
                        expanded = overflowOpen,
                        onDismissRequest = { overflowOpen = false },
                        shape = RoundedCornerShape(HtRadius.md),
                        containerColor = VelsaTec.colors.surfaceRaised,
                    ) {
                        // In site mode only the WebView reloads. In reader mode the attempt bump
                        // re-runs resolution and extraction and also replaces the SiteState.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.reader_reload)) },
                            onClick = {
                                overflowOpen = false
                                if (showSite) site.reload() else attempt++
                            },
                            leadingIcon = { Icon(Icons.Rounded.Refresh, contentDescription = null) },
                        )
                        // Uses the resolved URL, so the item is absent until resolution has
                        // produced one.
                        if (pageUrl != null) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.reader_open_browser)) },
                                onClick = {
                                    overflowOpen = false
                                    context.startActivity(Intent(Intent.ACTION_VIEW, pageUrl.toUri()))
                                },
                                leadingIcon = {
                                    Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null)
                                },
                            )
                        }
                        // Text-size items appear only in reader mode, since textScale feeds only
                        // the generated reader page.
                        if (!showSite) {
                            HorizontalDivider(color = VelsaTec.colors.divider)
                            // The menu stays open on click so the size can be stepped repeatedly.
                            // The trailing label shows the scale as a percentage, so 1.15 reads as
                            // 115, and the item is disabled once the scale reaches 1.6.
                            DropdownMenuItem(
                                text = { Text("+") },
                                onClick = { adjustScale(0.1f) },
                                leadingIcon = { Icon(Icons.Rounded.TextIncrease, contentDescription = null) },
                                trailingIcon = {
                                    Text(
                                        stringResource(
                                            R.string.reader_text_size,
                                            (settings.textScale * 100f).roundToInt(),
                                        ),
                                        color = VelsaTec.colors.onSurfaceSubtle,
                                        style = VelsaTec.type.labelMedium,
                                    )
                                },
                                enabled = settings.textScale < 1.6f,
                            )
                            // Disabled once the scale has reached the 0.8 floor.
                            DropdownMenuItem(
                                text = { Text("-") },
                                onClick = { adjustScale(-0.1f) },
                                leadingIcon = { Icon(Icons.Rounded.TextDecrease, contentDescription = null) },
                                enabled = settings.textScale > 0.8f,
                            )
                            HorizontalDivider(color = VelsaTec.colors.divider)
                        }
                        if (currentArticle != null) {
                            // Built during composition so the snackbar coroutine can show it
                            // without composable access.
                            val sourceHidden = stringResource(
                                R.string.reader_source_hidden,
                                currentArticle.source,
                            )
                            // Adding the source to hiddenSources removes its articles on the next
                            // settings emission. The clamp above then fixes the index, and if
                            // every source ends up hidden the full list is shown again.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(
                                            R.string.reader_hide_source,
                                            currentArticle.source,
                                        ),
                                    )
                                },
                                onClick = {
                                    overflowOpen = false
                                    app.settings.update { cur ->
                                        cur.copy(hiddenSources = cur.hiddenSources + currentArticle.source)
                                    }
                                    scope.launch {
                                        snackbar.showSnackbar(sourceHidden)
                                    }
                                },
                                leadingIcon = { Icon(Icons.Rounded.VisibilityOff, contentDescription = null) },
                            )
                        }
                    }
                }
            },
        )

        // The top bar draws its own divider only when this selector is absent, because the
        // selector ends with a divider of its own.
        if (articles.size > 1) {
            SourceSelector(
                sources = articles.map { it.source },
                selected = index,
                onSelect = { index = it },
            )
        }

        // Load progress of the original site.
        if (showSite && site.progress in 1..99) {
            // Shown only for values from 1 to 99, so it disappears both before loading starts and
            // at 100.
            LinearProgressIndicator(
                progress = { site.progress / 100f },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = VelsaTec.accent.accent,
                trackColor = VelsaTec.colors.surfaceSunken,
                gapSize = 0.dp,
                drawStopIndicator = {},
            )
        }

        // weight(1f) gives the body all height left after the bar, the selector and the progress
        // line.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when {
                // A missing story takes priority over every load state.
                story == null -> HtEmptyState(
                    title = stringResource(R.string.reader_gone),
                    modifier = Modifier.align(Alignment.Center),
                    art = { Icon(Icons.AutoMirrored.Rounded.Article, contentDescription = null) },
                    actionLabel = stringResource(R.string.back),
                    onAction = onBack,
                )
                // key(pageUrl) discards and recreates the WebView when the resolved URL changes,
                // so a new article never reuses the old page's view.
                showSite && pageUrl != null -> key(pageUrl) {
                    AdBlockWebView(
                        url = pageUrl,
                        adBlocker = app.adBlocker,
                        site = site,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> when (val s = state) {
                    is ReaderState.Ready -> ReaderWebView(
                        html = ReaderHtml.page(
                            article = s.article,
                            source = currentArticle?.source ?: "",
                            published = Format.full(currentArticle?.published ?: 0L),
                            palette = palette,
                            textScale = settings.textScale,
                            title = s.article.title.ifBlank { currentArticle?.title.orEmpty() },
                        ),
                        baseUrl = s.url,
                        background = VelsaTec.colors.background,
                        adBlocker = app.adBlocker,
                        onOpenLink = onOpenLink,
                        modifier = Modifier.fillMaxSize(),
                    )

                    is ReaderState.NotReadable -> CenteredState {
                        // Switching to site mode works here because NotReadable carries a URL, so
                        // the pageUrl branch above takes over.
                        HtEmptyState(
                            title = stringResource(R.string.reader_not_readable_title),
                            body = s.reason,
                            art = { Icon(Icons.Rounded.ErrorOutline, contentDescription = null) },
                            actionLabel = stringResource(R.string.reader_open_site_clean),
                            onAction = { showSite = true },
                        )
                    }

                    is ReaderState.Failed -> CenteredState {
                        // The consent prompt needs an article so it can pass that article's URL to
                        // onConsent. Otherwise the offline-style error is shown.
                        if (s.consent && currentArticle != null) {
                            HtEmptyState(
                                title = stringResource(R.string.consent_title),
                                body = s.reason,
                                art = { Icon(Icons.Rounded.Lock, contentDescription = null) },
                                actionLabel = stringResource(R.string.reader_consent_action),
                                onAction = { onConsent(currentArticle.url) },
                            )
                        } else {
                            // Retry only bumps attempt; the load effect does the rest.
                            HtErrorState(
                                title = stringResource(R.string.offline_title),
                                body = s.reason,
                                art = { Icon(Icons.Rounded.CloudOff, contentDescription = null) },
                                retryLabel = stringResource(R.string.retry),
                                onRetry = { attempt++ },
                            )
                        }
                    }

                    // The label tells resolution from extraction, because Loading is set between
                    // them.
                    ReaderState.Resolving, is ReaderState.Loading -> ArticleSkeleton(
                        source = currentArticle?.source ?: "",
                        label = stringResource(
                            if (s == ReaderState.Resolving) R.string.reader_resolving
                            else R.string.reader_cleaning,
                        ),
                    )
                }
            }
        }
      }

      // Padded above the navigation bar so snackbars are not drawn under it.
      HtSnackbarHost(
          hostState = snackbar,
          modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
      )
    }
}

/** Shows the original page in an ad-blocking WebView. */
@Composable
fun SiteScreen(url: String, onBack: () -> Unit) {
    // Shows url in an ad-blocking WebView with its own reload, open-in-browser and progress line.
    val app = LocalApp.current
    val context = LocalContext.current
    // Not keyed, so the same state lives as long as the screen and gathers title, URL, progress
    // and blocked count as the page navigates.
    val site = remember { SiteState() }

    Column(Modifier.fillMaxSize().background(VelsaTec.colors.background)) {
        // site.url is blank until the WebView reports a page, so the passed url stands in until
        // then.
        val currentUrl = site.url.ifBlank { url }
        // A URL with no host gives null, which leaves the title empty until the page reports its
        // own title.
        val host = currentUrl.toUri().host

        HtTopBar(
            title = site.title.ifBlank { host ?: "" },
            subtitle = if (site.blocked > 0) {
                stringResource(R.string.blocked_count, site.blocked)
            } else {
                host
            },
            style = HtTopBarStyle.Compact,
            navigationLabel = stringResource(R.string.back),
            onNavigate = onBack,
            divider = true,
            actions = {
                HtIconButton(
                    icon = Icons.Rounded.Refresh,
                    contentDescription = stringResource(R.string.reader_reload),
                    onClick = site::reload,
                )
                HtIconButton(
                    icon = Icons.AutoMirrored.Rounded.OpenInNew,
                    contentDescription = stringResource(R.string.reader_open_browser),
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, site.url.ifBlank { url }.toUri()))
                    },
                )
            },
        )
        // The fixed 2 dp slot stays even when the bar is hidden, so the WebView below does not
        // shift as loading starts and ends.
        Box(Modifier.fillMaxWidth().height(2.dp)) {
            if (site.progress in 1..99) {
                LinearProgressIndicator(
                    progress = { site.progress / 100f },
                    modifier = Modifier.fillMaxSize(),
                    color = VelsaTec.accent.accent,
                    trackColor = VelsaTec.colors.surfaceSunken,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            }
        }
        // Gets the original url, not site.url, so navigation inside the view does not change this
        // argument.
        AdBlockWebView(
            url = url,
            adBlocker = app.adBlocker,
            site = site,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Shows the Google consent page; once it releases the article URL the resolver
 * is told and the screen closes.
 */
@Composable
fun ConsentScreen(googleUrl: String, onBack: () -> Unit) {
    // Closes itself after passing the released URL to the resolver.
    val app = LocalApp.current
    Column(Modifier.fillMaxSize().background(VelsaTec.colors.background)) {
        HtTopBar(
            title = stringResource(R.string.consent_title),
            subtitle = stringResource(R.string.consent_subtitle),
            style = HtTopBarStyle.Compact,
            navigationLabel = stringResource(R.string.back),
            onNavigate = onBack,
            divider = true,
        )
        // The original googleUrl and the released address both go to the resolver before the
        // screen closes.
        GoogleConsentWebView(
            googleNewsUrl = googleUrl,
            onReleased = { resolved ->
                app.resolver.onConsentCompleted(googleUrl, resolved)
                onBack()
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Wraps a state panel in a box that scrolls vertically when the panel is taller than the available
 * area.
 */
@Composable
private fun CenteredState(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Draws a row led by a label, followed by one chip per source. Tapping a chip reports its position
 * in sources.
 */
@Composable
private fun SourceSelector(sources: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val colors = VelsaTec.colors
    // Item 0 of the row is the label, so chip i sits at row index i + 1.
    val listState = rememberLazyListState()
    // Bring the selected source into view once.
    LaunchedEffect(Unit) { listState.scrollToItem(selected) }

    Column(Modifier.fillMaxWidth().background(colors.background)) {
        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxWidth().padding(bottom = HtSpace.sm),
            contentPadding = PaddingValues(horizontal = HtSpace.gutter),
            horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            item {
                Text(
                    stringResource(R.string.reader_read_on),
                    Modifier.padding(end = HtSpace.xs),
                    color = colors.onSurfaceSubtle,
                    style = VelsaTec.type.labelMedium,
                )
            }
            // selected is compared with the position in sources, not with the row index.
            itemsIndexed(sources) { i, source ->
                HtChip(
                    label = source,
                    selected = i == selected,
                    onClick = { onSelect(i) },
                )
            }
        }
        HorizontalDivider(color = colors.divider)
    }
}

/** Placeholder shaped like the article while it loads. */
@Composable
private fun ArticleSkeleton(source: String, label: String) {
    // widthIn after fillMaxSize caps the placeholder at 640 dp on wide screens.
    Column(
        Modifier.fillMaxSize().padding(horizontal = HtSpace.gutter).padding(top = HtSpace.lg)
            .widthIn(max = 640.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Callers pass an empty source when no article exists, and then only the label is
            // drawn.
            if (source.isNotBlank()) {
                SourceMark(source)
                Spacer(Modifier.width(HtSpace.sm))
            }
            Text(
                label,
                color = VelsaTec.colors.onSurfaceSubtle,
                style = VelsaTec.type.labelMedium,
            )
        }
        Spacer(Modifier.height(HtSpace.lg))
        // Three title lines at full, 85 % and 50 % width, taller than the body lines below.
        HtSkeleton(Modifier.fillMaxWidth().height(26.dp))
        Spacer(Modifier.height(HtSpace.sm))
        HtSkeleton(Modifier.fillMaxWidth(0.85f).height(26.dp))
        Spacer(Modifier.height(HtSpace.sm))
        HtSkeleton(Modifier.fillMaxWidth(0.5f).height(26.dp))
        Spacer(Modifier.height(HtSpace.xxl))
        // Three blocks of five body lines each, with widths varying so the end of each block reads
        // like a paragraph.
        repeat(3) {
            listOf(1f, 0.96f, 1f, 0.9f, 0.6f).forEach { width ->
                HtSkeleton(Modifier.fillMaxWidth(width).height(14.dp))
                Spacer(Modifier.height(HtSpace.md))
            }
            Spacer(Modifier.height(HtSpace.md))
        }
    }
}
