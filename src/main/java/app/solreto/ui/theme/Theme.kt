package app.solreto.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import app.solreto.data.ThemeMode
import app.velsatec.design.theme.HtProduct
import app.velsatec.design.theme.VelsaTecTheme

/** True when the resolved appearance should be dark (honouring the user's ThemeMode). */
@Composable
fun isDark(mode: ThemeMode): Boolean = when (mode) {
    // SYSTEM reads the device setting, so the result can change on recomposition; LIGHT and DARK
    // ignore it.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

@Composable
fun SolretoTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // VelsaTecTheme receives a resolved Boolean, never the ThemeMode itself.
    VelsaTecTheme(
        product = HtProduct.Solreto,
        dark = isDark(mode),
        content = content,
    )
}
