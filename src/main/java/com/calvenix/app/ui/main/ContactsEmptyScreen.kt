/*
 * Draws the contacts list's empty state: an animated halo around a shield badge, a headline and
 * body text, and two tappable actions whose handlers the caller passes in. A single infinite
 * transition drives all six animated values: a slow breathing scale and alpha on the glow, a
 * continuous rotation of a dashed circle, and three staggered progress values that PulseRing turns
 * into expanding, fading rings. The shield and icon shapes are drawn on Canvas as fractions of the
 * canvas size, so they scale with whatever size their modifier sets. Every visible string comes
 * from CalvenixLocaleManager.zString, which is given a bracketed key and English text. The whole
 * column scrolls vertically when it is taller than the screen.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkBlue
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkViolet
import com.calvenix.app.ui.theme.calvenixTypography

/**
 * Both callbacks default to no-ops, so the screen can be composed without wiring them. The primary
 * gradient button invokes onActivateInviteClick. The smaller link below it invokes
 * onLearnMoreClick.
 */
@Composable
fun ContactsEmptyScreen(
    onActivateInviteClick: () -> Unit = {},
    onLearnMoreClick: () -> Unit = {}
) {
    // Remembered so the scroll position survives recomposition while the animations keep
    // recomposing or redrawing parts of the tree.
    val scrollState = rememberScrollState()
    // All six animated values below share this transition. It keeps running for as long as the
    // screen stays in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "ContactsEmptyTransition")

    // Scales from 1 to 1.06 over 2250 ms and then back, because of Reverse, so a full breath takes
    // 4.5 s. The 190dp glow therefore peaks at about 201dp.
    val haloPulse by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(2250, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "HaloPulse"
    )
    // Uses the same duration and easing as haloPulse, so brightness and size rise and fall
    // together. Multiplied by 0.22 in the layer, the glow's opacity moves between 0.187 and 0.22.
    val haloAlpha by infiniteTransition.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(2250, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "HaloAlpha"
    )

    // Turns linearly through 360 degrees every 30 s, which is 12 degrees per second. With Restart
    // it jumps from 360 back to 0, and that jump cannot be seen because the two angles are the
    // same.
    val dashRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(30000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "DashRotation"
    )

    // Animation progress for 3 staggered signal ring pulses (4.0 seconds cycle, staggered by 1.3 seconds)
    val pulse1 by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "Pulse1"
    )
    // Same 4 s cycle as pulse1 but delayed by 1300 ms, about a third of the cycle. During the
    // delay the value stays at 0, so PulseRing draws nothing for this ring at first.
    val pulse2 by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
            initialStartOffset = StartOffset(1300)
        ),
        label = "Pulse2"
    )
    // Delayed by 2600 ms, so once all three rings are running they are spaced roughly evenly
    // through each 4 s cycle.
    val pulse3 by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
            initialStartOffset = StartOffset(2600)
        ),
        label = "Pulse3"
    )

    // fillMaxSize comes before verticalScroll, so the scroll container takes the screen's size
    // while its content can be taller.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Halo Geometry
        Box(
            modifier = Modifier.size(230.dp),
            contentAlignment = Alignment.Center
        ) {
            // Ambient cyan halo background glow
            Box(
                modifier = Modifier
                    .size(190.dp)
                    .graphicsLayer {
                        // graphicsLayer scales around the layer's centre by default, so the glow
                        // grows outward without shifting. Because haloPulse is read inside this
                        // block, only the layer is updated on each frame.
                        scaleX = haloPulse
                        scaleY = haloPulse
                        // Combines the fixed 0.22 ceiling with the animated 0.85–1.0 factor.
                        alpha = 0.22f * haloAlpha
                    }
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(darkCyan, Color.Transparent)
                        ),
                        shape = RoundedCornerShape(50)
                    )
            )

            // Animated pulsing rings (signal waves expanding outward)
            PulseRing(progress = pulse1)
            // Box stacks its children in order, so the rings sit above the glow and under the
            // shield. A ring starts at 112dp (0.7 × 160) and stays hidden behind the 130dp shield
            // until its scale passes 0.8125, which is after about 15% of its progress.
            PulseRing(progress = pulse2)
            PulseRing(progress = pulse3)

            // Central Shield with neon outline, frosted gradient, and rotating dashed border
            Box(
                modifier = Modifier
                    .size(130.dp)
                    .shadow(
                        elevation = 25.dp,
                        shape = RoundedCornerShape(50),
                        ambientColor = darkCyan.copy(alpha = 0.40f),
                        spotColor = darkCyan.copy(alpha = 0.40f)
                    )
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                darkCyan.copy(alpha = 0.18f),
                                darkViolet.copy(alpha = 0.12f),
                                Color(0xF2141C2E) // #141C2EF2
                            )
                        ),
                        shape = RoundedCornerShape(50)
                    )
                    .border(
                        width = 1.5.dp,
                        color = Color(0x4778C8FF), // rgba(120,200,255,0.28)
                        shape = RoundedCornerShape(50)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Rotating dashed outline
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The transform applies only to the draw calls inside the block. Rotating a
                    // circle about its own centre leaves its outline in place, so only the dashes
                    // appear to travel.
                    withTransform(
                        {
                            rotate(degrees = dashRotation, pivot = center)
                        }
                    ) {
                        // On the 130dp shield the radius is 65dp minus 6dp, or 59dp, which keeps
                        // the dashes inside the 1.5dp border. The dash and gap lengths are 8 raw
                        // pixels each, not dp, so they look shorter on denser screens.
                        drawCircle(
                            color = Color(0x2E78C8FF), // rgba(120,200,255,0.18)
                            radius = (size.minDimension / 2f) - 6.dp.toPx(),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))
                            )
                        )
                    }
                }

                // Hand-drawn shield Canvas inside with checkmark
                Canvas(modifier = Modifier.size(54.dp)) {
                    // Here the width and height are both 54dp in pixels. The coordinates below are
                    // fractions of them.
                    val w = size.width
                    val h = size.height

                    // Shield path
                    val shieldPath = Path().apply {
                        // The path starts at the bottom tip. It curves up the right side to
                        // mid-height, runs straight to the right shoulder, then to the top point
                        // at 8.3% height. It mirrors that down the left side and curves back to
                        // the tip.
                        moveTo(w * 0.5f, h * 0.916f)
                        cubicTo(w * 0.5f, h * 0.916f, w * 0.833f, h * 0.750f, w * 0.833f, h * 0.500f)
                        lineTo(w * 0.833f, h * 0.208f)
                        lineTo(w * 0.5f, h * 0.083f)
                        lineTo(w * 0.166f, h * 0.208f)
                        lineTo(w * 0.166f, h * 0.500f)
                        cubicTo(w * 0.166f, h * 0.750f, w * 0.5f, h * 0.916f, w * 0.5f, h * 0.916f)
                        // Closing the path lets the same Path be both filled and stroked as one
                        // outline.
                        close()
                    }

                    // Fill interior soft-cyan
                    drawPath(
                        path = shieldPath,
                        color = darkCyan.copy(alpha = 0.06f)
                    )

                    // Shield outline
                    drawPath(
                        path = shieldPath,
                        color = darkCyan,
                        style = Stroke(
                            width = 1.8.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )

                    // Checkmark path
                    val checkPath = Path().apply {
                        // An open path of three points, a short stroke down-right and then a
                        // longer one up-right. Stroking it gives a tick just above the shield's
                        // middle.
                        moveTo(w * 0.375f, h * 0.5f)
                        lineTo(w * 0.458f, h * 0.583f)
                        lineTo(w * 0.625f, h * 0.416f)
                    }
                    // Drawn after the fill and outline so the tick stays on top, using the same
                    // width, caps and joins as the outline.
                    drawPath(
                        path = checkPath,
                        color = darkCyan,
                        style = Stroke(
                            width = 1.8.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(18.dp))

        // Headline
        val headlineText = buildAnnotatedString {
            // The headline is built from three separately fetched segments. Only the middle one
            // gets the cyan-to-violet brush. The other two take the Text's white colour.
            append(CalvenixLocaleManager.zString("[CONTACTS_EMPTY_HL1]", "Your "))
            withStyle(
                style = SpanStyle(
                    brush = Brush.linearGradient(
                        colors = listOf(darkCyan, darkViolet)
                    )
                )
            ) {
                append(CalvenixLocaleManager.zString("[CONTACTS_EMPTY_HL2]", "quiet space"))
            }
            append(CalvenixLocaleManager.zString("[CONTACTS_EMPTY_HL3]", ", ready when you are."))
        }

        // Takes 90% of the column's width after its 24dp side padding. This matches the body text
        // and the button block.
        Text(
            text = headlineText,
            color = Color.White,
            style = calvenixTypography.headlineMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(0.9f)
        )

        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = CalvenixLocaleManager.zString("[CONTACTS_EMPTY_BODY]", "When someone joins through your invite, your conversation will appear here. No phone numbers, no trail, no one watching."),
            color = darkMuted,
            style = calvenixTypography.bodyMedium,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(0.9f)
        )

        Spacer(modifier = Modifier.height(30.dp))

        // Buttons section
        Column(
            modifier = Modifier.fillMaxWidth(0.9f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Primary Button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .shadow(
                        elevation = 20.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = darkCyan,
                        spotColor = darkCyan
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(darkCyan, darkBlue)
                        )
                    )
                    .clickable(onClick = onActivateInviteClick),
                contentAlignment = Alignment.Center
            ) {
                // The icon, a 9dp spacer and the label sit side by side. The Box centres that row
                // in the 54dp-high button.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Upload/Share icon
                    Canvas(modifier = Modifier.size(18.dp)) {
                        // One Path holds three subpaths, each begun with moveTo: an open tray with
                        // rounded bottom corners, an arrowhead and the arrow's shaft. A single
                        // drawPath strokes all three.
                        val strokeW = 2.dp.toPx()
                        val path = Path().apply {
                            // Path 1: Box container bottom
                            moveTo(size.width * 0.875f, size.height * 0.625f)
                            lineTo(size.width * 0.875f, size.height * 0.792f)
                            // The quadratic control point is the tray's corner, so each bottom
                            // corner is rounded with a radius of 1/12 of the icon size.
                            quadraticBezierTo(size.width * 0.875f, size.height * 0.875f, size.width * 0.792f, size.height * 0.875f)
                            lineTo(size.width * 0.208f, size.height * 0.875f)
                            quadraticBezierTo(size.width * 0.125f, size.height * 0.875f, size.width * 0.125f, size.height * 0.792f)
                            lineTo(size.width * 0.125f, size.height * 0.625f)

                            // Path 2: Arrow Up
                            moveTo(size.width * 0.708f, size.height * 0.333f)
                            lineTo(size.width * 0.5f, size.height * 0.125f)
                            lineTo(size.width * 0.292f, size.height * 0.333f)

                            // Vertical arrow line
                            moveTo(size.width * 0.5f, size.height * 0.125f)
                            lineTo(size.width * 0.5f, size.height * 0.625f)
                        }
                        // Uses the same dark colour as the label so the icon and text read as one
                        // unit against the gradient.
                        drawPath(
                            path = path,
                            color = Color(0xFF05101F),
                            style = Stroke(
                                width = strokeW,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round
                            )
                        )
                    }

                    Spacer(modifier = Modifier.width(9.dp))

                    Text(
                        text = CalvenixLocaleManager.zString("[CONTACTS_EMPTY_CTA]", "Activate an invite"),
                        color = Color(0xFF05101F),
                        fontWeight = FontWeight.SemiBold,
                        style = calvenixTypography.bodyLarge
                    )
                }
            }

            // spacedBy(10.dp) also adds a gap on each side of this spacer. The space between the
            // button and the link is therefore 10 + 6 + 10 = 26dp.
            Spacer(modifier = Modifier.height(6.dp))

            // Secondary Link
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onLearnMoreClick)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Question circle icon
                    Canvas(modifier = Modifier.size(14.dp)) {
                        // r is 7dp in pixels. Using a radius of r − 1dp puts the 1.8dp stroke's
                        // outer edge at 6.9dp, just inside the 14dp icon bounds.
                        val r = size.minDimension / 2f
                        drawCircle(
                            color = darkMuted,
                            radius = r - 1.dp.toPx(),
                            style = Stroke(width = 1.8.dp.toPx())
                        )

                        val strokeW = 1.8.dp.toPx()
                        // Two cubic segments form the question mark's hook. The first arcs from
                        // the upper left over the top to the right. The second bends back to the
                        // centre and ends at 65% height, leaving space for the dot.
                        val path = Path().apply {
                            moveTo(size.width * 0.395f, size.height * 0.375f)
                            cubicTo(
                                size.width * 0.395f, size.height * 0.250f,
                                size.width * 0.580f, size.height * 0.250f,
                                size.width * 0.580f, size.height * 0.437f
                            )
                            cubicTo(
                                size.width * 0.580f, size.height * 0.520f,
                                size.width * 0.500f, size.height * 0.560f,
                                size.width * 0.500f, size.height * 0.650f
                            )
                        }
                        drawPath(
                            path = path,
                            color = darkMuted,
                            style = Stroke(width = strokeW, cap = StrokeCap.Round)
                        )

                        // With no style given, the dot is filled rather than stroked. It sits on
                        // the centre line at 77% height, below the end of the hook.
                        drawCircle(
                            color = darkMuted,
                            radius = 0.8.dp.toPx(),
                            center = Offset(size.width / 2f, size.height * 0.770f)
                        )
                    }

                    Spacer(modifier = Modifier.width(6.dp))

                    Text(
                        text = CalvenixLocaleManager.zString("[CONTACTS_EMPTY_HELP]", "What's an invite?"),
                        color = darkMuted,
                        fontWeight = FontWeight.Medium,
                        style = calvenixTypography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Maps one 0–1 progress value to a single expanding ring's opacity, scale and stroke width.
 * Because the value arrives as a parameter, the ring recomposes on every animation frame.
 */
@Composable
private fun PulseRing(progress: Float) {
    // Progress stays at exactly 0 while a delayed pulse waits to start and can touch 0 or 1 at a
    // cycle boundary. At those values the ring is invisible anyway, so nothing is emitted.
    if (progress <= 0f || progress >= 1f) return

    // Fades in to 0.6 over the first quarter, then fades out to the end
    val alpha = if (progress < 0.25f) {
        (progress / 0.25f) * 0.6f
    } else {
        ((1f - progress) / 0.75f) * 0.6f
    }

    // Scales 0.7 → 1.45 linearly
    val scale = 0.7f + progress * 0.75f

    // Stroke weight drops from 1.5dp to 0.5dp past 80%
    val strokeWidth = if (progress > 0.8f) 0.5.dp else 1.5.dp

    // The canvas has a fixed 160dp size. The parent Box centres it, and scaling about the layer's
    // centre keeps every ring concentric with the shield.
    Canvas(
        modifier = Modifier
            .size(160.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                this.alpha = alpha
            }
    ) {
        // The radius equals half the canvas, so half of the stroke lies outside the canvas bounds.
        // It is still drawn, because neither the canvas nor the layer clips here.
        drawCircle(
            color = darkCyan,
            radius = size.minDimension / 2f,
            style = Stroke(width = strokeWidth.toPx())
        )
    }
}
