package app.velsatec.design.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.velsatec.design.tokens.HtHue
import app.velsatec.design.tokens.HtRadius

/** Hills artwork in the dusk hue, 140dp square with extra-large rounded corners. */
internal val feedbackArtwork: @Composable () -> Unit = {
    HtMotifArt(
        HtMotif.Hills,
        HtHue.Dusk,
        Modifier.size(140.dp).clip(RoundedCornerShape(HtRadius.xl)),
    )
}
