/*
 * Shared feedback composables: a loading glyph, a skeleton placeholder, empty and error states,
 * and themed wrappers for the Material 3 snackbar host, alert dialog and modal bottom sheet. Each
 * reads its colors, type and spacing from the VelsaTec theme and the HtSpace and HtRadius tokens.
 * The two animated pieces drive an infinite transition and swap in fixed values when
 * VelsaTec.reducedMotion is set. HtErrorState delegates to HtEmptyState and adds a polite live
 * region, and both the empty state and the dialog render their actions with HtButton.
 */
package app.velsatec.design.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace

/**
 * The accent-dot loading glyph: a small solid seed plus soft arcs that breathe outward.
 * Honors reduced motion by holding stable arcs.
 */
@Composable
fun HtLoadingIndicator(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    color: Color = VelsaTec.accent.accent,
    contentDescription: String = "Loading",
) {
    // The transition below is created whether or not reduced motion is on; reduced motion only
    // replaces its output with fixed values further down.
    val reducedMotion = VelsaTec.reducedMotion
    val transition = rememberInfiniteTransition(label = "loading")
    // With the default restart mode, spin climbs linearly from 0 to 1 every 1400 ms and then jumps
    // back to 0.
    val spin by
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing)),
            label = "p",
        )

    Canvas(
        modifier =
            modifier.size(size).semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
            }
    ) {
        // Inside Canvas, this.size is the drawing area in pixels and shadows the Dp parameter.
        // Taking r from minDimension keeps the glyph inside a non-square canvas.
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        val r = this.size.minDimension / 2f

        // Solid seed.
        drawCircle(color = color, radius = r * 0.18f, center = Offset(cx, cy))

        // Breathing arcs (two, phase-offset).
        fun arc(progress: Float, alpha: Float) {
            // The radius grows from 0.30r at progress 0 to 0.95r at progress 1; progress 0.5 gives
            // 0.30 + 0.325 = 0.625r.
            val radius = r * (0.30f + 0.65f * progress)
            // Under reduced motion every arc gets alpha 0.6, ignoring the value the caller
            // computed.
            val a = if (reducedMotion) 0.6f else alpha
            // Angles run clockwise from three o'clock, so the arc from -150° across 120° spans
            // -150° to -30°, a cap centered straight up. The square bounds are centered on (cx,
            // cy) with side 2·radius.
            drawArc(
                color = color.copy(alpha = a),
                startAngle = -150f,
                sweepAngle = 120f,
                useCenter = false,
                topLeft =
                    Offset(cx - radius, cy - radius),
                size = Size(radius * 2f, radius * 2f),
                style =
                    Stroke(width = r * 0.12f, cap = StrokeCap.Round),
            )
        }

        // The two arcs stay half a cycle apart: spin 0.7 gives phases 0.7 and 0.2. Reduced motion
        // pins them at 0.45 and 0.85 so the glyph keeps its shape without moving.
        val phase = if (reducedMotion) listOf(0.45f, 0.85f) else listOf(spin, (spin + 0.5f) % 1f)
        // Alpha falls as an arc grows. p 0.2 gives 0.72 and p 0.7 gives 0.27, and p near 1 gives
        // almost 0, so an arc has faded out by the time it wraps back to the seed.
        phase.forEach { p -> arc(p, alpha = (1f - p) * 0.9f) }
    }
}

/** A flat neutral placeholder block with a calm breathing pulse. Size it with [modifier]. */
@Composable
fun HtSkeleton(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(HtRadius.sm),
) {
    val reducedMotion = VelsaTec.reducedMotion
    val transition = rememberInfiniteTransition(label = "skeleton")
    // With RepeatMode.Reverse, alpha eases from 0.55 to 1 over 900 ms and back again, giving a
    // continuous pulse with no jump.
    val alpha by
        transition.animateFloat(
            initialValue = 0.55f,
            targetValue = 1f,
            animationSpec =
                infiniteRepeatable(
                    tween(900, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "a",
        )
    // The Box has no content, so its size comes entirely from the caller's modifier. Because alpha
    // is applied before clip and background, the whole shaped block fades together; reduced motion
    // holds it at 0.8.
    Box(
        modifier =
            modifier
                .alpha(if (reducedMotion) 0.8f else alpha)
                .clip(shape)
                .background(VelsaTec.colors.surfaceStrong)
    )
}

/** A gently centered empty state: optional [art], a confident [title], supporting [body], and an action. */
@Composable
fun HtEmptyState(
    title: String,
    modifier: Modifier = Modifier,
    body: String? = null,
    art: (@Composable () -> Unit)? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // mergeDescendants = true combines the art, title and body into one accessibility node, so a
    // screen reader reads them as a single item.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = HtSpace.x3l, vertical = HtSpace.x4l)
                .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The art is capped at 220 dp wide, so large illustrations cannot stretch across wide
        // screens.
        if (art != null) {
            Box(modifier = Modifier.widthIn(max = 220.dp)) { art() }
            Spacer(Modifier.height(HtSpace.xxl))
        }
        Text(
            title,
            style = VelsaTec.type.headlineSmall,
            color = VelsaTec.colors.onSurface,
            textAlign = TextAlign.Center,
        )
        if (body != null) {
            Spacer(Modifier.height(HtSpace.sm))
            Text(
                body,
                style = VelsaTec.type.bodyMedium,
                color = VelsaTec.colors.onSurfaceMuted,
                textAlign = TextAlign.Center,
            )
        }
        // The button appears only when both a label and a callback are given; if either is null it
        // is left out, along with its spacer.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(HtSpace.xl))
            HtButton(actionLabel, onAction, style = HtButtonStyle.Tonal)
        }
    }
}

/** A reassuring error state — calm, announced politely, with an optional retry action. */
@Composable
fun HtErrorState(
    title: String,
    modifier: Modifier = Modifier,
    body: String? = null,
    art: (@Composable () -> Unit)? = { HumbleArtwork(HumbleMark.Wave) },
    retryLabel: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // The live region is attached to the modifier handed to HtEmptyState, which then appends its
    // own width, padding and merge semantics. A polite announcement waits for the screen reader to
    // go idle. Passing art = null removes the default artwork.
    HtEmptyState(
        title = title,
        modifier = modifier.semantics(mergeDescendants = false) {
            liveRegion = LiveRegionMode.Polite
        },
        body = body,
        art = art,
        actionLabel = retryLabel,
        onAction = onRetry,
    )
}

/**
 * The design-system's themed [SnackbarHost] — the one you pass to a `Scaffold`'s `snackbarHost`.
 * Uses the DS inverse surface for the snackbar.
 */
@Composable
fun HtSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // The theme colors are read once here, in composable scope, and captured by the snackbar
    // lambda below.
    val colors = VelsaTec.colors
    // Each snackbar that hostState shows is drawn on the inverse surface. The action uses
    // accentStrong in dark themes and accentSoft in light ones, to keep contrast against that
    // inverse container.
    SnackbarHost(hostState = hostState, modifier = modifier) { data ->
        Snackbar(
            snackbarData = data,
            modifier = Modifier.padding(horizontal = HtSpace.lg),
            shape = RoundedCornerShape(HtRadius.md),
            containerColor = colors.surfaceInverse,
            contentColor = colors.onSurfaceInverse,
            actionColor = if (colors.isDark) VelsaTec.accent.accentStrong else VelsaTec.accent.accentSoft,
        )
    }
}

/**
 * A calm modal dialog. Uses the DS surface for its container and the design's own
 * [HtButton]s for the actions.
 */
@Composable
fun HtDialog(
    onDismissRequest: () -> Unit,
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    dismissLabel: String? = null,
    onDismiss: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    text: (@Composable () -> Unit)? = null,
) {
    val colors = VelsaTec.colors
    // A dismiss button exists only when dismissLabel is non-null. Its click calls onDismiss, or
    // falls back to onDismissRequest, so the button and an outside tap can share one handler.
    // Without a label, onDismiss is never used.
    val dismissAction: (@Composable () -> Unit)? =
        if (dismissLabel != null) {
            { HtButton(dismissLabel, style = HtButtonStyle.Text, onClick = onDismiss ?: onDismissRequest) }
        } else {
            null
        }

    // AlertDialog calls onDismissRequest for back presses and taps outside the dialog. The confirm
    // button uses HtButton's default style with tighter padding and is greyed out while
    // confirmEnabled is false.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        title = {
            Text(title, style = VelsaTec.type.headlineSmall, color = colors.onSurface)
        },
        text = text,
        confirmButton = {
            HtButton(
                confirmLabel,
                enabled = confirmEnabled,
                onClick = onConfirm,
                contentPadding = PaddingValues(
                    horizontal = HtSpace.xl,
                    vertical = HtSpace.sm,
                ),
            )
        },
        dismissButton = dismissAction,
        shape = RoundedCornerShape(HtRadius.xl),
        containerColor = colors.surfaceRaised,
        titleContentColor = colors.onSurface,
        textContentColor = colors.onSurfaceMuted,
    )
}

/**
 * A themed modal bottom sheet — calm DS palette, a quiet drag handle, and a generous
 * [HtRadius.xl] top. Pass your DS content into [content].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HtBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Colors are read once and shared by the container, scrim and drag handle.
    val colors = VelsaTec.colors
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop. The drag handle is a 40 by 4 dp pill, rounded with HtRadius.full.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = HtRadius.xl, topEnd = HtRadius.xl),
        containerColor = colors.surfaceRaised,
        contentColor = colors.onSurface,
        scrimColor = colors.scrim,
        dragHandle = {
            Box(
                modifier =
                    Modifier
                        .padding(vertical = HtSpace.md)
                        .size(width = 40.dp, height = 4.dp)
                        .clip(RoundedCornerShape(HtRadius.full))
                        .background(colors.borderStrong)
            )
        },
    ) { content() }
}
