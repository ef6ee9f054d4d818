package app.solreto.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solreto.R
import app.solreto.model.Story
import app.solreto.ui.Format
import app.velsatec.design.components.HtDivider
import app.velsatec.design.components.HtMotif
import app.velsatec.design.components.HtMotifArt
import app.velsatec.design.components.HtSkeleton
import app.velsatec.design.components.htHueFor
import app.velsatec.design.components.htMotifFor
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtHue
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace

import coil3.compose.AsyncImage

import java.util.Locale

/* ============================================================================
   Ogni sezione ha una tinta propria e una trama, così si riconosce a colpo
   d'occhio ovunque compaia.
   ============================================================================ */

fun sectionStyle(id: String): SectionStyle = when (id) {
    "top"           -> SectionStyle(HtHue.Teal,     HtMotif.Ripple)   // Primo piano
    "italy"         -> SectionStyle(HtHue.Forest,   HtMotif.Hills)    // Italia
    "world"         -> SectionStyle(HtHue.Dusk,     HtMotif.Orbit)    // Mondo
    "local"         -> SectionStyle(HtHue.Mustard,  HtMotif.Steps)    // Locale
    "sport"         -> SectionStyle(HtHue.Apricot,  HtMotif.Stripes)  // Sport
    "tech"          -> SectionStyle(HtHue.Plum,     HtMotif.Dots)     // Tecnologia
    "business"      -> SectionStyle(HtHue.Sage,     HtMotif.Bars)     // Economia
    "science"       -> SectionStyle(HtHue.Dusk,     HtMotif.Waves)    // Scienza
    "health"        -> SectionStyle(HtHue.Rose,     HtMotif.Bloom)    // Salute
    "entertainment" -> SectionStyle(HtHue.Coral,    HtMotif.Sun)      // Spettacoli
    // ogni altro id: tinta e trama derivate dal nome
    else -> SectionStyle(htHueFor(id), htMotifFor(id))
}

/**
 * Inchiostro leggibile di una tinta: nel tema scuro il tono medio, in quello
 * chiaro il tono profondo.
 */
@Composable
fun HtHue.ink(): Color = if (VelsaTec.colors.isDark) mid else deep

/** Il piccolo riquadro con la trama della sezione: niente lettere, solo colore. */
@Composable
fun SectionSwatch(id: String, size: Dp = 40.dp) {
    val style = sectionStyle(id)
    HtMotifArt(
        motif = style.motif,
        hue = style.hue,
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(if (size >= 40.dp) HtRadius.sm else HtRadius.xs)),
    )
}

/**
 * Dateline di sezione (es. "SPORT"), in maiuscolo, preceduta dal piccolo
 * riquadro col colore della sezione, così da lontano si legge il tema.
 */
@Composable
fun Dateline(text: String, sectionId: String, modifier: Modifier = Modifier) {
    val hue = sectionStyle(sectionId).hue
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = HtSpace.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionSwatch(sectionId, size = 20.dp)
        Spacer(Modifier.width(HtSpace.sm))
        Text(
            text = text.uppercase(Locale.ROOT),
            // il colore della sezione, leggibile giorno e notte
            color = hue.ink(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = VelsaTec.type.overline,
        )
    }
}

/**
 * Marchio della fonte: disco a tinta piena con l'iniziale della fonte.
 *  - [size] diametro
 *  - [ring] bordo opzionale per i marchi sovrapposti della coverage
 */
@Composable
fun SourceMark(source: String, size: Dp = 16.dp, ring: Color? = null) {
    val hue = htHueFor(source)
    val dark = VelsaTec.colors.isDark
    val disc = if (dark) hue.mid else hue.deep
    // The text size scales with the disc diameter: at 16dp the letter is 8.96sp with an 11.2sp
    // line height, so it fits inside the disc at any size.
    fun readable(f: Float) = (f * size.value).sp
    // la lettera sul punto è quella della fonte, senza articolo
    val mark = source.trim()
        .removePrefix("la ").removePrefix("il ").removePrefix("Il ").removePrefix("La ")
        .firstOrNull { it.isLetterOrDigit() }?.uppercaseChar() ?: '?'
    // The border comes before the clip, so the ring is drawn over the disc's edge. When marks
    // overlap, the background-coloured ring separates each disc from the one beneath it.
    val base = Modifier
        .size(size)
        .then(if (ring != null) Modifier.border(1.5.dp, ring, CircleShape) else Modifier)
        .clip(CircleShape)
        .background(disc)
    Box(
        modifier = base,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = mark.toString(),
            // nel tema scuro il colore di sfondo, in quello chiaro il bianco
            color = if (dark) VelsaTec.colors.background else Color.White,
            style = VelsaTec.type.labelSmall.copy(fontSize = readable(0.56f), lineHeight = readable(0.7f)),
        )
    }
}

/** Kicker compatto: mark + fonte · ora (piccolo, muted) */
@Composable
fun Kicker(story: Story, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        SourceMark(story.mainSource, size = 16.dp)
        Spacer(Modifier.width(HtSpace.sm - 2.dp))
        val time = Format.ago(story.published)
        Text(
            text = if (time.isEmpty()) story.mainSource else "${story.mainSource} · $time",
            color = VelsaTec.colors.onSurfaceMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = VelsaTec.type.labelMedium,
        )
    }
}

/**
 * Coverage: marchi sovrapposti (bordati col colore di sfondo) + "N testate".
 * Diverso da un'etichetta di sorgente singola — quella la porta il [Kicker].
 */
@Composable
fun CoverageMarker(story: Story, modifier: Modifier = Modifier) {
    // With fewer than two sources nothing is drawn, so callers may place this without checking
    // first.
    if (story.sources.size < 2) return
    val ring = VelsaTec.colors.background
    val marks = story.sources.take(3)
    // The count uses every source, even though only the first three marks are drawn.
    val count = pluralStringResource(R.plurals.source_count, story.sources.size, story.sources.size)
    // The spoken description names up to six sources. mergeDescendants makes the whole row one
    // accessibility node, so the marks are not read one by one.
    val a11y = stringResource(R.string.multi_source_cd, count, story.sources.take(6).joinToString(", "))
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = a11y },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each mark sits 11dp right of the previous one, overlapping it by 5dp. The box is exactly
        // wide enough for the last mark: three marks take 16 + 2 × 11 = 38dp, two take 27dp.
        Box(
            modifier = Modifier.width((16 + (marks.size - 1) * 11).dp).height(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Later marks are drawn on top, so the first source's disc is the one partly covered.
            marks.forEachIndexed { i, s ->
                Box(modifier = Modifier.offset(x = (i * 11).dp), contentAlignment = Alignment.TopStart) {
                    SourceMark(s, size = 16.dp, ring = ring)
                }
            }
        }
        Spacer(Modifier.width(HtSpace.xs + 2.dp))
        Text(
            text = count,
            color = VelsaTec.colors.onSurfaceSubtle,
            maxLines = 1,
            style = VelsaTec.type.labelSmall,
        )
    }
}

/** Immagine articolo, o campitura di fondo se manca. */
@Composable
private fun StoryImage(url: String?, modifier: Modifier) {
    // The sunken background stays visible when there is no URL, and behind the image while it
    // loads or if it fails.
    Box(modifier = modifier.background(VelsaTec.colors.surfaceSunken)) {
        if (url != null) {
            // matchParentSize takes the size from the caller's modifier, not from the image, and
            // Crop fills that box without letterboxing.
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        }
    }
}

/**
 * Storia in apertura: immagine larga in 16:9, kicker, titolo su più righe e,
 * se le fonti sono più d'una, la coverage.
 */
@Composable
fun LeadStory(story: Story, read: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val readCd = stringResource(R.string.read_cd)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .then(if (read) Modifier.semantics { stateDescription = readCd } else Modifier)
            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.md),
        verticalArrangement = Arrangement.Top,
    ) {
        // The spacer sits inside the check, so a story without an image has no empty gap above the
        // kicker.
        if (story.imageUrl != null) {
            StoryImage(
                url = story.imageUrl,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(HtRadius.lg)),
            )
            Spacer(Modifier.height(HtSpace.md))
        }
        Kicker(story)
        Spacer(Modifier.height(HtSpace.sm - 2.dp))
        Text(
            text = story.title,
            // le storie già lette in tono più tenue
            color = if (read) VelsaTec.colors.onSurfaceMuted else VelsaTec.colors.onSurface,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
            style = VelsaTec.type.editorial.storyHero,
        )
        if (story.sources.size > 1) {
            Spacer(Modifier.height(HtSpace.sm))
            CoverageMarker(story)
        }
    }
}

/**
 * Storia nel feed: kicker compatto, titolo, CoverageMarker se N≥2, miniatura
 * 88dp se c'è immagine. Le storie lette portano lo stateDescription.
 */
@Composable
fun StoryRow(story: Story, read: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, divider: Boolean = true) {
    val readCd = stringResource(R.string.read_cd)
    Column(modifier = modifier.fillMaxWidth()) {
        // The divider is drawn above the row, not below it. Pass false to leave it out.
        if (divider) HtDivider(modifier = Modifier.padding(horizontal = HtSpace.gutter))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .then(if (read) Modifier.semantics { stateDescription = readCd } else Modifier)
                .padding(horizontal = HtSpace.gutter, vertical = HtSpace.lg),
            horizontalArrangement = Arrangement.spacedBy(HtSpace.lg),
            verticalAlignment = Alignment.Top,
        ) {
            // The text column takes all the width left over, so the 88dp thumbnail keeps its fixed
            // size.
            Column(modifier = Modifier.weight(1f)) {
                Kicker(story)
                Spacer(Modifier.height(HtSpace.xs + 2.dp))
                Text(
                    text = story.title,
                    // le storie già lette in tono più tenue
                    color = if (read) VelsaTec.colors.onSurfaceMuted else VelsaTec.colors.onSurface,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    style = VelsaTec.type.editorial.storyTitle,
                )
                if (story.sources.size > 1) {
                    Spacer(Modifier.height(HtSpace.sm))
                    CoverageMarker(story)
                }
            }
            if (story.imageUrl != null) {
                StoryImage(
                    url = story.imageUrl,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(88.dp)
                        .clip(RoundedCornerShape(HtRadius.md)),
                )
            }
        }
    }
}

// --- Scheletri della prima pagina: stessa forma delle righe vere, mentre il
// contenuto è in arrivo. ---

/** La storia in apertura, ancora in arrivo. */
@Composable
fun LeadStorySkeleton() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.md),
        verticalArrangement = Arrangement.Top,
    ) {
        // The placeholders mirror LeadStory: a 16:9 image, the kicker, then two title lines, the
        // second at 70% width.
        HtSkeleton(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
            shape = RoundedCornerShape(HtRadius.lg),
        )
        Spacer(Modifier.height(HtSpace.md))
        HtSkeleton(modifier = Modifier.width(140.dp).height(12.dp)) // kicker
        Spacer(Modifier.height(HtSpace.md))
        HtSkeleton(modifier = Modifier.fillMaxWidth().height(22.dp)) // titolo
        Spacer(Modifier.height(HtSpace.sm))
        HtSkeleton(modifier = Modifier.fillMaxWidth(0.7f).height(22.dp))
    }
}

/** Una storia in scaletta, ancora in arrivo. */
@Composable
fun StoryRowSkeleton() {
    // The divider is always drawn here, unlike StoryRow, where it can be turned off.
    Column(modifier = Modifier) {
        HtDivider(modifier = Modifier.padding(horizontal = HtSpace.gutter))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = HtSpace.gutter, vertical = HtSpace.lg),
            horizontalArrangement = Arrangement.spacedBy(HtSpace.lg),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HtSpace.sm)) {
                HtSkeleton(modifier = Modifier.width(110.dp).height(10.dp)) // kicker
                HtSkeleton(modifier = Modifier.fillMaxWidth().height(16.dp))
                HtSkeleton(modifier = Modifier.fillMaxWidth(0.8f).height(16.dp))
                HtSkeleton(modifier = Modifier.fillMaxWidth(0.5f).height(16.dp))
            }
            // Same size and shape as StoryRow's thumbnail, so the layout does not jump when
            // content arrives.
            HtSkeleton(
                modifier = Modifier.size(88.dp),
                shape = RoundedCornerShape(HtRadius.md),
            )
        }
    }
}

/** Vignetta illustrativa da una risorsa drawable, in un riquadro quadrato. */
@Composable
fun Vignette(
    res: Int,
    size: Dp = 184.dp,
) {
    Image(
        painter = painterResource(res),
        contentDescription = null,
        modifier = Modifier.size(size),
    )
}
