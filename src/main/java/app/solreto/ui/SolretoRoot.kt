/*
 * Builds the app's top-level UI: it provides the app object to every screen, applies the theme
 * chosen in settings, and hosts the navigation graph inside a scaffold. The scaffold shows the
 * bottom bar only when the current route is a tab route or the single-section route. On entering
 * composition, a background refresh starts if the repository's data is more than ten minutes old.
 * Screens get only the scaffold's bottom padding and move between routes through three private
 * helpers: open a story, open a section, and switch tabs with each tab's state saved and restored.
 */
package app.solreto.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocationCity
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.solreto.SolretoApp
import app.solreto.R
import app.solreto.ui.screens.AllSectionsScreen
import app.solreto.ui.screens.ConsentScreen
import app.solreto.ui.screens.HomeScreen
import app.solreto.ui.screens.ReaderScreen
import app.solreto.ui.screens.SectionScreen
import app.solreto.ui.screens.SettingsScreen
import app.solreto.ui.screens.SiteScreen
import app.solreto.ui.theme.SolretoTheme
import app.velsatec.design.components.HtBottomBar
import app.velsatec.design.components.HtNavDestination
import app.velsatec.design.showcase.HtShowcase
import app.velsatec.design.theme.VelsaTec

/**
 * Reading this without a provider above it throws with "no app"; SolretoRoot wraps every screen in
 * the provider, so anything under the NavHost can read it.
 */
val LocalApp = compositionLocalOf<SolretoApp> { error("no app") }

/** Root: theme + nav. The bottom bar shows on the tab destinations and on a single section. */
@Composable
fun SolretoRoot(app: SolretoApp) {
    // Any change to settings recomposes the root, so a theme change or a new city label shows up
    // at once; collection stops while the lifecycle is below STARTED.
    val settings by app.settings.state.collectAsStateWithLifecycle()
    CompositionLocalProvider(LocalApp provides app) {
        SolretoTheme(settings.theme) {
            val nav = rememberNavController()
            val backStack by nav.currentBackStackEntryAsState()
            // This is the destination's route pattern, not the filled-in path, so a section entry
            // matches its pattern whatever its id. Before the first entry exists the value is "",
            // which matches no tab and hides the bar.
            val route = backStack?.destination?.route ?: ""

            // throttled refresh: if cache older than 10 min, fetch in background
            LaunchedEffect(Unit) {
                // The state is read once, because LaunchedEffect(Unit) does not rerun on
                // recomposition. For example, with an updatedAt ten minutes old the threshold is
                // 600000 ms before now, so an updatedAt 660000 ms before now triggers a refresh
                // and one 300000 ms before now does not.
                val s = app.repository.state.value
                if (s.updatedAt < System.currentTimeMillis() - 10 * 60 * 1000) app.repository.refreshAsync()
            }

            // The label is the city from settings, or the fallback string when the city is empty
            // or only whitespace.
            val local = settings.city.ifBlank { stringResource(R.string.nav_local_fallback) }

            // List order sets the order of the bar items. Each key is a tab route, used both to
            // highlight the active item and to decide whether the bar is shown.
            val destinations = listOf(
                HtNavDestination(Routes.HOME, stringResource(R.string.nav_home), Icons.Outlined.Home, Icons.Rounded.Home),
                HtNavDestination(Routes.ITALY, stringResource(R.string.nav_italy), Icons.Outlined.Flag, Icons.Rounded.Flag),
                HtNavDestination(Routes.WORLD, stringResource(R.string.nav_world), Icons.Outlined.Public, Icons.Rounded.Public),
                HtNavDestination(Routes.LOCAL, local, Icons.Outlined.LocationCity, Icons.Rounded.LocationCity),
                HtNavDestination(Routes.SECTIONS, stringResource(R.string.nav_sections), Icons.Outlined.ViewAgenda, Icons.Rounded.ViewAgenda),
            )
            // Bottom bar visibility from the route: tab destinations and a single section
            // show it; every other route hides it.
            val barRoute = when {
                // A tab route highlights its own item.
                route in destinations.map { it.key } -> route
                // A single section is not a tab, so it highlights the Sections item. Settings,
                // showcase, reader, consent, site and the empty route all give null.
                route == Routes.SECTION -> Routes.SECTIONS
                else -> null
            }

            Scaffold(
                modifier = Modifier
                    .fillMaxSize()
                    .background(VelsaTec.colors.background),
                containerColor = VelsaTec.colors.background,
                // No window insets in the content padding; screens apply their own.
                contentWindowInsets = WindowInsets(0),
                bottomBar = {
                    if (barRoute != null) {
                        // Selecting an item goes through goToTab, so tapping the tab that is
                        // already open adds no duplicate entry.
                        HtBottomBar(
                            items = destinations,
                            activeKey = barRoute,
                            onSelect = { nav.goToTab(it.key) },
                        )
                    }
                },
            ) { padding ->
                // The bottom bar sits outside the NavHost, so pass its height down for the
                // list/pager end padding (otherwise the last content row ends under the bar).
                // Only the bottom padding is forwarded; the top inset is left to each screen.
                val screenPadding = PaddingValues(bottom = padding.calculateBottomPadding())
                Box(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // HOME is also the entry that goToTab pops back to, so it stays at the bottom
                    // of the stack while tabs are switched.
                    NavHost(nav, startDestination = Routes.HOME) {
                        composable(Routes.HOME) {
                            HomeScreen(
                                bottom = screenPadding,
                                onOpenStory = { nav.openStory(it.id) },
                                onOpenSection = { sectionId ->
                                    // A tab section jumps to its tab; any other opens its own screen.
                                    nav.openSection(sectionId)
                                },
                                onSettings = { nav.navigate(Routes.SETTINGS) },
                            )
                        }
                        // Each tab route passes a fixed section id with isTab set and onBack null,
                        // because a tab is the root of its own stack and has no back action.
                        composable(Routes.ITALY) {
                            SectionScreen(
                                sectionId = "italy", isTab = true, bottom = screenPadding,
                                onOpenStory = { nav.openStory(it.id) }, onBack = null,
                                onSettings = { nav.navigate(Routes.SETTINGS) },
                            )
                        }
                        composable(Routes.WORLD) {
                            SectionScreen(
                                sectionId = "world", isTab = true, bottom = screenPadding,
                                onOpenStory = { nav.openStory(it.id) }, onBack = null,
                                onSettings = { nav.navigate(Routes.SETTINGS) },
                            )
                        }
                        composable(Routes.LOCAL) {
                            SectionScreen(
                                sectionId = "local", isTab = true, bottom = screenPadding,
                                onOpenStory = { nav.openStory(it.id) }, onBack = null,
                                onSettings = { nav.navigate(Routes.SETTINGS) },
                            )
                        }
                        // A missing id argument becomes "", and back pops this entry off the
                        // stack.
                        composable(
                            Routes.SECTION,
                            arguments = listOf(navArgument("id") { type = NavType.StringType }),
                        ) { e ->
                            SectionScreen(
                                sectionId = e.arguments?.getString("id").orEmpty(), isTab = false,
                                bottom = screenPadding,
                                onOpenStory = { nav.openStory(it.id) }, onBack = { nav.popBackStack() },
                                onSettings = { nav.navigate(Routes.SETTINGS) },
                            )
                        }
                        // Every section picked here goes through openSection, so a section that
                        // has its own tab switches to that tab instead of being pushed.
                        composable(Routes.SECTIONS) {
                            AllSectionsScreen(
                                bottom = screenPadding,
                                onOpenSection = { nav.openSection(it) },
                                onSettings = { nav.navigate(Routes.SETTINGS) },
                            )
                        }
                        // Settings and the showcase are pushed with a plain navigate, so back
                        // returns to whichever screen opened them.
                        composable(Routes.SETTINGS) {
                            SettingsScreen(onBack = { nav.popBackStack() }, onShowcase = { nav.navigate(Routes.SHOWCASE) })
                        }
                        composable(Routes.SHOWCASE) {
                            HtShowcase(onBack = { nav.popBackStack() })
                        }
                        // openStory always passes idx 0; the ?: 0 also covers null arguments. Link
                        // URLs are encoded with Uri.encode so characters such as ?, & or / inside
                        // them do not break the query string of the target route.
                        composable(
                            "story/{id}/{idx}",
                            arguments = listOf(
                                navArgument("id") { type = NavType.StringType },
                                navArgument("idx") { type = NavType.IntType },
                            ),
                        ) { e ->
                            ReaderScreen(
                                storyId = e.arguments?.getString("id").orEmpty(),
                                initialIndex = e.arguments?.getInt("idx") ?: 0,
                                onBack = { nav.popBackStack() },
                                onOpenLink = { url -> nav.navigate("site?url=${Uri.encode(url)}") },
                                onConsent = { url -> nav.navigate("consent?url=${Uri.encode(url)}") },
                            )
                        }
                        // The url is an optional query argument that defaults to "", so a route
                        // without ?url= still matches and the screen receives an empty string.
                        composable(
                            "consent?url={url}",
                            arguments = listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" }),
                        ) { e -> ConsentScreen(e.arguments?.getString("url").orEmpty(), onBack = { nav.popBackStack() }) }
                        composable(
                            "site?url={url}",
                            arguments = listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" }),
                        ) { e -> SiteScreen(e.arguments?.getString("url").orEmpty(), onBack = { nav.popBackStack() }) }
                    }
                }
            }
        }
    }
}

/**
 * Sections open by id from both Home and the all-sections list.
 */
private fun NavHostController.openSection(id: String) {
    // A non-null result means the section has a tab route; null means it is shown on the
    // single-section screen.
    val tabRoute = Routes.forSection(id)
    if (tabRoute != null) {
        goToTab(tabRoute)   // tab sections switch tabs instead of stacking a new entry
    } else {
        // A section without a tab is pushed on top of the current entry, so back returns to the
        // screen it was opened from.
        navigate("section/$id")
    }
}

/**
 * Every story opens at index 0; the reader route itself accepts other starting indexes.
 */
private fun NavHostController.openStory(id: String) { navigate("story/$id/0") }

/** Switch tab preserving per-tab back stack & state (single top, restore state). */
private fun NavHostController.goToTab(route: String) {
    navigate(route) {
        // This pops every entry above the start destination and saves the popped state. For
        // example, on the Italy tab with a story open, choosing World saves the Italy tab and its
        // story and then shows World; choosing Italy again brings both back.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // With this set, navigating to the route already on top reuses that entry instead of
        // stacking a second copy.
        launchSingleTop = true
        // This restores the state previously saved for this route, if there is any; otherwise the
        // tab opens fresh.
        restoreState = true
    }
}
