/*
 * Exposes the current theme's colors, accent, typography and reduced-motion flag by reading
 * composition locals, so each value comes from the nearest enclosing provider.
 */
package app.velsatec.design.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

import app.velsatec.design.tokens.HtAccent
import app.velsatec.design.tokens.HtColors

/** Idiomatic access to the token layer, mirroring Material's `MaterialTheme`. */
object VelsaTec {
    val colors: HtColors
        /**
         * Read-only composable getters may only read state, so this can't emit UI.
         */
        @Composable @ReadOnlyComposable get() = LocalHtColors.current
    val accent: HtAccent
        @Composable @ReadOnlyComposable get() = LocalHtAccent.current
    val type: HtTypography
        @Composable @ReadOnlyComposable get() = LocalHtTypography.current
    /**
     * Read on each access, never cached here.
     */
    val reducedMotion: Boolean
        @Composable @ReadOnlyComposable get() = LocalHtReducedMotion.current
}
