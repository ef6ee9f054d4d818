package app.velsatec.design.brand

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import app.velsatec.design.tokens.HtPalette

/** The VelsaTec mark: three filled paths in a single color. Sized in a 24dp container with content
 *  scaled to the 100×100 source. */
object VelsaTecSymbol {

    /**
     * Path data in the 100×100 viewport's units; each string becomes one filled path in the same
     * color.
     */
    private val PATHS: List<String> = listOf(
        "M63.68 50.86A9.5 9.5 0 0 0 46.32 43.14L30.05 79.68A9.5 9.5 0 0 0 47.41 87.41Z",
        "M30.96 30.78A29.00 29.00 0 0 1 83.14 54.02A5.50 5.50 0 0 1 72.47 51.35A18.00 18.00 0 0 0 40.08 36.93A5.50 5.50 0 0 1 30.96 30.78Z",
        "M27.60 11.93A44.50 44.50 0 0 1 99.39 43.90A5.50 5.50 0 0 1 88.42 44.66A33.50 33.50 0 0 0 34.38 20.60A5.50 5.50 0 0 1 27.60 11.93Z",
    )

    /** The mark in black. */
    val vector: ImageVector by lazy { build(Color.Black) }

    /** The mark in VelsaTec coral, used by MadeByVelsaTec. */
    val coral: ImageVector by lazy { build(HtPalette.Coral400) }

    /**
     * Builds a new vector each call; the lazy properties above build each color variant once.
     */
    private fun build(color: Color): ImageVector {
        val b = ImageVector.Builder(
            name = "VelsaTec",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 100f,
            viewportHeight = 100f,
        )
        // Shifts every path 12.5 units left and 2.25 down; clearGroup must close this group before
        // build().
        b.addGroup(name = "", translationX = -12.5f, translationY = 2.25f) // center the artwork in the viewport
        PATHS.forEach { d ->
            b.addPath(
                pathData = addPathNodes(d),
                fill = SolidColor(color),
            )
        }
        b.clearGroup()
        return b.build()
    }
}
