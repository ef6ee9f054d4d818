package app.velsatec.design.tokens

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale on a 4dp grid; [gutter] is the screen's side margin. */
object HtSpace {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 20.dp
    val xxl: Dp = 24.dp
    val x3l: Dp = 32.dp
    val x4l: Dp = 48.dp
    val gutter: Dp = 20.dp
}

/** Corner radii; [full] is larger than any component, so it draws a pill. */
object HtRadius {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
    val full: Dp = 999.dp
}

/** Raw brand colours. */
object HtPalette {
    val Coral400 = Color(0xFFE5584A)
}

/**
 * Named hues for sections and sources. [mid] reads on dark backgrounds, [deep] on light ones
 * (and carries white text).
 */
enum class HtHue(val mid: Color, val deep: Color) {
    Teal(Color(0xFF4FB8AC), Color(0xFF1F6F67)),
    Forest(Color(0xFF6DB37A), Color(0xFF2E6B3A)),
    Dusk(Color(0xFF8C8FD9), Color(0xFF41458F)),
    Mustard(Color(0xFFD9B443), Color(0xFF7A5C0A)),
    Apricot(Color(0xFFF2A66B), Color(0xFF9A4F16)),
    Plum(Color(0xFFB784C9), Color(0xFF6A3580)),
    Sage(Color(0xFF9DB89A), Color(0xFF4A6347)),
    Rose(Color(0xFFE58FA8), Color(0xFF9C3656)),
    Coral(Color(0xFFF28B7D), Color(0xFFA73B2E)),
    Sky(Color(0xFF6FB0E8), Color(0xFF215E94)),
}

/**
 * A product accent. [accentStrong] is the readable one for text on the background, [accentSoft]
 * a quiet fill that carries [onAccentSoft].
 */
@Immutable
data class HtAccent(
    val accent: Color,
    val accentStrong: Color,
    val accentSoft: Color,
    val onAccentSoft: Color,
)

/** The accents of each product, for light and dark themes. */
object HtAccents {
    val velsatecLight = HtAccent(HtPalette.Coral400, Color(0xFFB3362A), Color(0xFFFDE3DF), Color(0xFF7A2219))
    val velsatecDark = HtAccent(Color(0xFFF58A7D), Color(0xFFFFB4AA), Color(0xFF4A2320), Color(0xFFFFDAD5))
    val airwaveLight = HtAccent(Color(0xFF2F7FD8), Color(0xFF1D5A9E), Color(0xFFDCEBFB), Color(0xFF123C69))
    val airwaveDark = HtAccent(Color(0xFF6EA8EC), Color(0xFFA8CBF5), Color(0xFF1B3350), Color(0xFFD6E7FB))
    val solretoLight = HtAccent(Color(0xFFE0701A), Color(0xFFA3470B), Color(0xFFFCE7D4), Color(0xFF6B2E06))
    val solretoDark = HtAccent(Color(0xFFF29A4E), Color(0xFFFFC28F), Color(0xFF45290F), Color(0xFFFFE0C4))
}

/** Neutral colour roles. Ink roles keep at least 4.5:1 on [background] and the surfaces. */
@Immutable
data class HtColors(
    val background: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,
    val surfaceStrong: Color,
    val surfaceInverse: Color,
    val onSurfaceInverse: Color,
    val onSurface: Color,
    val onSurfaceMuted: Color,
    val onSurfaceSubtle: Color,
    val border: Color,
    val borderStrong: Color,
    val divider: Color,
    val warningSoft: Color,
    val scrim: Color,
    val isDark: Boolean,
) {
    companion object {
        val Light = HtColors(
            background = Color(0xFFFBFAF7),
            surfaceRaised = Color(0xFFFFFFFF),
            surfaceSunken = Color(0xFFF1EFEA),
            surfaceStrong = Color(0xFFE4E1DA),
            surfaceInverse = Color(0xFF2A2826),
            onSurfaceInverse = Color(0xFFF4F2EE),
            onSurface = Color(0xFF1C1B19),
            onSurfaceMuted = Color(0xFF55524D),
            onSurfaceSubtle = Color(0xFF6F6B65),
            border = Color(0xFFDAD6CE),
            borderStrong = Color(0xFFB9B4AA),
            divider = Color(0xFFE7E4DE),
            warningSoft = Color(0xFFFBEFD0),
            scrim = Color(0x66000000),
            isDark = false,
        )

        // The dark inverse surface stays dark (raised), so the light accentStrong reads on it.
        val Dark = HtColors(
            background = Color(0xFF141312),
            surfaceRaised = Color(0xFF1F1E1C),
            surfaceSunken = Color(0xFF0E0D0C),
            surfaceStrong = Color(0xFF2E2C29),
            surfaceInverse = Color(0xFF34322F),
            onSurfaceInverse = Color(0xFFF4F2EE),
            onSurface = Color(0xFFEDEAE5),
            onSurfaceMuted = Color(0xFFB8B3AB),
            onSurfaceSubtle = Color(0xFF948F87),
            border = Color(0xFF3A3734),
            borderStrong = Color(0xFF57534E),
            divider = Color(0xFF2A2826),
            warningSoft = Color(0xFF3D3218),
            scrim = Color(0x99000000),
            isDark = true,
        )
    }
}
