package app.velsatec.design.brand

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSpace

/** "Made by VelsaTec" credit line. Quiet: text color is the theme's muted ink, and the symbol is
 *  the coral mark. */
@Composable
fun MadeByVelsaTec(
    modifier: Modifier = Modifier,
    text: String = "Made by VelsaTec",
    symbolSize: Dp = 18.dp,
    color: Color = VelsaTec.colors.onSurfaceMuted,
) {
    // Symbol and text sit an sm gap apart and are centered vertically, so a symbolSize larger or
    // smaller than the label still lines up.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description: the text beside it already names the credit, so screen readers
        // skip the symbol.
        Icon(
            imageVector = VelsaTecSymbol.coral,
            contentDescription = null,
            modifier = Modifier.size(symbolSize),
            tint = Color.Unspecified, // coral drawn in its own color, not re-tinted over the text
        )
        Text(text = text, color = color, style = VelsaTec.type.labelMedium)
    }
}
