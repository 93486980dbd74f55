/*
 * Draws an animated backdrop of three coloured radial glows drifting over a dark filled box. One
 * infinite transition drives six offsets, an x and a y per glow. Each frame the Canvas adds them
 * to anchor points taken from its size, and glow paints each as a screen-blended gradient circle.
 */
package com.calvenix.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.calvenix.app.ui.theme.DarkBg
import com.calvenix.app.ui.theme.DarkBlue
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkViolet

/** Animated aurora: radial glows drifting over a dark background. */
@Composable
fun AuraBackground(modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "aura")
    // Each glow's x and y share a duration (7, 9, 11 s) and ping-pong via Reverse, e.g. d1 sweeps
    // 0 to -90 over 7000 ms and back; the unequal periods keep the glows out of step.
    val d1 by t.animateFloat(0f, -90f, infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Reverse), "x1")
    val d1y by t.animateFloat(0f, 120f, infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Reverse), "y1")
    val d2 by t.animateFloat(0f, 120f, infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse), "x2")
    val d2y by t.animateFloat(0f, -90f, infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse), "y2")
    val d3 by t.animateFloat(0f, 90f, infiniteRepeatable(tween(11000, easing = LinearEasing), RepeatMode.Reverse), "x3")
    val d3y by t.animateFloat(0f, -120f, infiniteRepeatable(tween(11000, easing = LinearEasing), RepeatMode.Reverse), "y3")

    Box(
        modifier = modifier.fillMaxSize().background(DarkBg),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Anchored past the top-right corner; at d1 = -90 and d1y = 120 the center is (width -
            // 90, 20).
            glow(DarkViolet, Offset(size.width + d1, -100f + d1y), 760f, 0.45f)
            // Anchored 100 px left of and 100 px below the bottom-left corner, so mostly
            // off-canvas.
            glow(DarkCyan, Offset(-100f + d2, 100f + size.height + d2y), 700f, 0.32f)
            // Centered near 55% across and 40% down, the weakest glow.
            glow(DarkBlue, Offset(size.width * 0.55f + d3, size.height * 0.4f + d3y), 560f, 0.22f)
        }
    }
}

/**
 * Gradient runs from alpha at the center to 40% of alpha halfway out, then transparent at the
 * radius; Screen blending only lightens, so overlapping glows brighten.
 */
private fun DrawScope.glow(color: Color, center: Offset, radius: Float, alpha: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            0f to color.copy(alpha = alpha),
            0.5f to color.copy(alpha = alpha * 0.4f),
            1f to Color.Transparent,
            center = center, radius = radius,
        ),
        radius = radius, center = center, blendMode = BlendMode.Screen,
    )
}
