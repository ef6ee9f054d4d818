package app.velsatec.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

import app.velsatec.design.tokens.HtHue
import app.velsatec.design.tokens.HtRadius

/** Section motifs. Each is drawn as one plain shape, different per motif. */
enum class HtMotif { Ripple, Hills, Orbit, Steps, Stripes, Dots, Bars, Waves, Bloom, Sun }

/** A motif on its hue: the [HtHue.mid] field with one solid [HtHue.deep] shape. Size it with [modifier]. */
@Composable
fun HtMotifArt(motif: HtMotif, hue: HtHue, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawRect(hue.mid)
        val w = size.width
        val h = size.height
        val c = hue.deep
        when (motif) {
            HtMotif.Ripple -> drawCircle(c, radius = size.minDimension * 0.34f)
            HtMotif.Hills -> drawArc(c, 180f, 180f, true, Offset(0f, h * 0.45f), Size(w, h * 1.1f))
            HtMotif.Orbit -> drawCircle(c, radius = size.minDimension * 0.2f, center = Offset(w * 0.68f, h * 0.32f))
            HtMotif.Steps -> drawPath(Path().apply { moveTo(w * 0.15f, h * 0.85f); lineTo(w * 0.85f, h * 0.85f); lineTo(w * 0.85f, h * 0.15f); close() }, c)
            HtMotif.Stripes -> drawRect(c, Offset(0f, h * 0.38f), Size(w, h * 0.24f))
            HtMotif.Dots -> drawCircle(c, radius = size.minDimension * 0.14f)
            HtMotif.Bars -> drawRect(c, Offset(w * 0.38f, h * 0.2f), Size(w * 0.24f, h * 0.8f))
            HtMotif.Waves -> drawOval(c, Offset(w * 0.1f, h * 0.32f), Size(w * 0.8f, h * 0.36f))
            HtMotif.Bloom -> drawRoundRect(c, Offset(w * 0.25f, h * 0.25f), Size(w * 0.5f, h * 0.5f), CornerRadius(w * 0.12f))
            HtMotif.Sun -> drawCircle(c, radius = size.minDimension * 0.45f, center = Offset.Zero)
        }
    }
}

/** Marks for the kit's quiet illustrations. */
enum class HumbleMark(internal val motif: HtMotif) { Wave(HtMotif.Waves) }

/** A 140dp illustration for [mark], drawn as its motif in the teal hue. */
@Composable
fun HumbleArtwork(mark: HumbleMark, modifier: Modifier = Modifier) {
    HtMotifArt(mark.motif, HtHue.Teal, modifier.size(140.dp).clip(RoundedCornerShape(HtRadius.xl)))
}

/** A hue chosen from [key]; the same key always gives the same hue. */
fun htHueFor(key: String): HtHue = HtHue.entries[Math.floorMod(key.hashCode(), HtHue.entries.size)]

/** A motif chosen from [key]; the same key always gives the same motif. */
fun htMotifFor(key: String): HtMotif = HtMotif.entries[Math.floorMod(key.hashCode() / 7, HtMotif.entries.size)]
