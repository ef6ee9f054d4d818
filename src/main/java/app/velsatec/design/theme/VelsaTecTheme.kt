/*
 * Declares the kit's text styles and its CompositionLocals. VelsaTecTheme picks the light or dark
 * neutrals and the product's matching accent, provides them through those locals, and maps them
 * into a Material 3 colour scheme so stock Material components match the kit's colours. The
 * defaults given with each local apply only where no provider sets a value. Every theme hands out
 * the same typography instance.
 */
package app.velsatec.design.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import app.velsatec.design.tokens.HtAccent
import app.velsatec.design.tokens.HtColors

/**
 * Converts whole numbers to sp. For example, style(14, 20, FontWeight.SemiBold) gives 14sp text on
 * a 20sp line in the default family.
 */
private fun style(size: Int, line: Int, weight: FontWeight = FontWeight.Normal, family: FontFamily = FontFamily.Default) =
    TextStyle(fontFamily = family, fontWeight = weight, fontSize = size.sp, lineHeight = line.sp)

/** Serif styles for headlines and reading. */
@Immutable
class HtEditorialType(
    val storyHero: TextStyle = style(26, 32, FontWeight.Bold, FontFamily.Serif),
    val storyTitle: TextStyle = style(18, 24, FontWeight.SemiBold, FontFamily.Serif),
    val readerBody: TextStyle = style(18, 28, family = FontFamily.Serif),
)

/** The kit's type scale, in system fonts. */
@Immutable
class HtTypography(
    val overline: TextStyle = style(11, 16, FontWeight.SemiBold).copy(letterSpacing = 0.1.em),
    val labelSmall: TextStyle = style(11, 16, FontWeight.Medium),
    val labelMedium: TextStyle = style(12, 16, FontWeight.Medium),
    val labelLarge: TextStyle = style(14, 20, FontWeight.SemiBold),
    val bodySmall: TextStyle = style(13, 18),
    val bodyMedium: TextStyle = style(14, 20),
    val bodyLarge: TextStyle = style(16, 24),
    val titleMedium: TextStyle = style(16, 22, FontWeight.SemiBold),
    val headlineSmall: TextStyle = style(24, 30, FontWeight.SemiBold),
    val editorial: HtEditorialType = HtEditorialType(),
)

/**
 * These are static locals: changing a provided value recomposes everything under the provider, not
 * just the readers. That cost is acceptable for values that change only with the theme.
 */
val LocalHtColors = staticCompositionLocalOf { HtColors.Light }
val LocalHtAccent = staticCompositionLocalOf { HtProduct.VelsaTec.light }
/**
 * One shared HtTypography serves both as the local's default and as the value the theme provides.
 */
private val DefaultType = HtTypography()

val LocalHtTypography = staticCompositionLocalOf { DefaultType }
/**
 * VelsaTecTheme never provides this local, so it reads false unless another caller provides it.
 */
val LocalHtReducedMotion = staticCompositionLocalOf { false }

/** Provides the kit's tokens for [product], with a Material theme in matching colours underneath. */
@Composable
fun VelsaTecTheme(product: HtProduct, dark: Boolean, content: @Composable () -> Unit) {
    // The dark flag picks both the neutral set and the product's accent, so the two always come
    // from the same mode.
    val c = if (dark) HtColors.Dark else HtColors.Light
    val a = if (dark) product.dark else product.light
    // Starts from Material's stock light or dark scheme and overrides only the roles listed;
    // tertiary, error and the other roles keep Material's values. surface equals background, and
    // all three surfaceContainer levels map to surfaceRaised.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = a.accentStrong,
        onPrimary = c.background,
        primaryContainer = a.accentSoft,
        onPrimaryContainer = a.onAccentSoft,
        secondary = a.accent,
        background = c.background,
        onBackground = c.onSurface,
        surface = c.background,
        onSurface = c.onSurface,
        surfaceVariant = c.surfaceSunken,
        onSurfaceVariant = c.onSurfaceMuted,
        surfaceContainer = c.surfaceRaised,
        surfaceContainerLow = c.surfaceRaised,
        surfaceContainerHigh = c.surfaceRaised,
        inverseSurface = c.surfaceInverse,
        inverseOnSurface = c.onSurfaceInverse,
        outline = c.borderStrong,
        outlineVariant = c.border,
        scrim = c.scrim,
    )
    // The kit's locals wrap MaterialTheme, so the content sees both the kit's values and the
    // Material scheme.
    CompositionLocalProvider(
        LocalHtColors provides c,
        LocalHtAccent provides a,
        LocalHtTypography provides DefaultType,
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
