/*
 * Nine composable lambdas each draw one line-art icon on a fixed-size Canvas, stroking circles,
 * lines, rectangles and arcs in colors from the theme package. Most shapes are placed at fractions
 * of the canvas size, so they follow the size modifier. The QR and paper-plane icons instead place
 * every point at a fixed dp offset that only fits their 16dp canvas. Every dp length is turned
 * into pixels with toPx inside the draw scope, so strokes keep the same look at any screen
 * density. No state is shared: each draw pass builds its own Path objects, so the icons can be
 * drawn in any order.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGreen
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkViolet

// Person outline: head circle above a shoulder arc.
internal val personIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(19.dp), onDraw = {
            var r = 5.dp.toPx()
            drawCircle(
                color = darkCyan,
                radius = r,
                center = androidx.compose.ui.geometry.Offset(
                    size.width / 2f,
                    size.height * 0.35f
                ),
                style = Stroke(width = 1.8f.dp.toPx())
            )
            val path = Path().apply {
                // The oval's bottom edge at 1.1 of the height lies below the canvas, and only its
                // upper half is stroked. On the 19dp canvas the oval spans 1.9dp to 17.1dp across
                // and 11.4dp to 20.9dp down, so the arc peaks at 11.4dp and its ends sit at the
                // oval's middle height of 16.15dp, inside the canvas. The head circle's bottom is
                // at 6.65 + 5 = 11.65dp, so head and shoulders overlap by about a quarter dp.
                val rect = androidx.compose.ui.geometry.Rect(
                    size.width * 0.1f,
                    size.height * 0.6f,
                    size.width * 0.9f,
                    size.height * 1.1f
                )
                // In Compose, angles run clockwise from the positive x axis because y points down.
                // Starting at 180 degrees (the left point) and sweeping +180 passes through the
                // top and ends at the right point, which gives a hump. The path is empty, so the
                // arc begins at its own start point and no line runs in from the origin.
                arcTo(rect, 180f, 180f, false)
            }
            drawPath(
                path = path,
                color = darkCyan,
                style = Stroke(width = 1.8f.dp.toPx())
            )
        })
}
// Two person outlines side by side.
internal val groupIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(19.dp), onDraw = {
            var r1 = 3.8f.dp.toPx()
            drawCircle(
                color = darkViolet,
                radius = r1,
                center = androidx.compose.ui.geometry.Offset(
                    size.width * 0.35f,
                    size.height * 0.35f
                ),
                style = Stroke(width = 1.8f.dp.toPx())
            )
            val path1 = Path().apply {
                // The oval is centered at 0.35 of the width, the same x as the left head. With a
                // 19dp canvas its top is at 0.55 × 19 = 10.45dp, which is exactly the head's
                // bottom (6.65 + 3.8). The shoulders therefore touch the head.
                val rect = androidx.compose.ui.geometry.Rect(
                    size.width * 0.05f,
                    size.height * 0.55f,
                    size.width * 0.65f,
                    size.height * 0.95f
                )
                // This is the same upper-half sweep as in personIcon, so the arc ends at 0.75 of
                // the height, the oval's middle.
                arcTo(rect, 180f, 180f, false)
            }
            drawPath(
                path = path1,
                color = darkViolet,
                style = Stroke(width = 1.8f.dp.toPx())
            )

            var r2 = 3.2f.dp.toPx()
            drawCircle(
                color = darkViolet,
                radius = r2,
                center = androidx.compose.ui.geometry.Offset(
                    size.width * 0.7f,
                    size.height * 0.42f
                ),
                style = Stroke(width = 1.8f.dp.toPx())
            )
            val path2 = Path().apply {
                // The second figure is centered at 0.7 of the width to match its head. Its oval
                // starts at 0.45, left of the first figure's right edge at 0.65, so the two
                // shoulder arcs cross. The head's bottom is at 7.98 + 3.2 = 11.18dp, just above
                // the arc's top at 11.4dp, which leaves a gap of about 0.2dp.
                val rect = androidx.compose.ui.geometry.Rect(
                    size.width * 0.45f,
                    size.height * 0.6f,
                    size.width * 0.95f,
                    size.height * 0.95f
                )
                // The arc ends at 0.775 of the height, a little below the first figure's 0.75,
                // because this oval runs from 0.6 to 0.95.
                arcTo(rect, 180f, 180f, false)
            }
            drawPath(
                path = path2,
                color = darkViolet,
                style = Stroke(width = 1.8f.dp.toPx())
            )
        })
}
// Globe: outer circle, equator line and two meridian half-ovals.
internal val globeIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(19.dp), onDraw = {
            drawCircle(
                color = darkGreen,
                radius = size.minDimension / 2f,
                style = Stroke(width = 1.8f.dp.toPx())
            )
            drawLine(
                color = darkGreen,
                start = androidx.compose.ui.geometry.Offset(0f, size.height / 2f),
                end = androidx.compose.ui.geometry.Offset(
                    size.width,
                    size.height / 2f
                ),
                strokeWidth = 1.8f.dp.toPx()
            )
            val path1 = Path().apply {
                // The ellipse is half the globe's width and its full height. Starting at 90
                // degrees (the bottom point) and sweeping −180 runs counterclockwise through the
                // right point to the top, which is the right half. The outer circle above has
                // radius minDimension/2 around the center, so half of its stroke width lies past
                // the canvas edges.
                arcTo(
                    androidx.compose.ui.geometry.Rect(
                        size.width * 0.25f,
                        0f,
                        size.width * 0.75f,
                        size.height
                    ),
                    90f,
                    -180f,
                    false
                )
            }
            drawPath(
                path = path1,
                color = darkGreen,
                style = Stroke(width = 1.8f.dp.toPx())
            )
            val path2 = Path().apply {
                // Starting at 270 degrees (the top) and sweeping −180 runs through the left point
                // to the bottom. Together with the previous arc this closes the full inner
                // ellipse.
                arcTo(
                    androidx.compose.ui.geometry.Rect(
                        size.width * 0.25f,
                        0f,
                        size.width * 0.75f,
                        size.height
                    ),
                    270f,
                    -180f,
                    false
                )
            }
            drawPath(
                path = path2,
                color = darkGreen,
                style = Stroke(width = 1.8f.dp.toPx())
            )
        })
}
// Clock face with two hands.
internal val clockIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(15.dp), onDraw = {
            drawCircle(
                color = darkCyan,
                radius = size.minDimension / 2f,
                style = Stroke(width = 1.8f.dp.toPx())
            )
            drawLine(
                color = darkCyan,
                start = androidx.compose.ui.geometry.Offset(
                    size.width / 2f,
                    size.height * 0.3f
                ),
                end = androidx.compose.ui.geometry.Offset(
                    size.width / 2f,
                    size.height / 2f
                ),
                strokeWidth = 1.8f.dp.toPx(),
                cap = StrokeCap.Round
            )
            drawLine(
                color = darkCyan,
                start = androidx.compose.ui.geometry.Offset(
                    size.width / 2f,
                    size.height / 2f
                ),
                end = androidx.compose.ui.geometry.Offset(
                    size.width * 0.65f,
                    size.height * 0.6f
                ),
                strokeWidth = 1.8f.dp.toPx(),
                cap = StrokeCap.Round
            )
        })
}
// Smaller person outline in green.
internal val smallPersonIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(15.dp), onDraw = {
            var r3 = 3.dp.toPx()
            drawCircle(
                color = darkGreen,
                radius = r3,
                center = androidx.compose.ui.geometry.Offset(
                    size.width / 2f,
                    size.height * 0.35f
                ),
                style = Stroke(width = 1.8f.dp.toPx())
            )
            val path3 = Path().apply {
                // This is the same shoulder oval as personIcon, on a 15dp canvas. The head's
                // bottom is at 5.25 + 3 = 8.25dp and the arc's top at 9dp, so a 0.75dp gap
                // separates them. The oval's bottom at 16.5dp lies past the canvas.
                val rect = androidx.compose.ui.geometry.Rect(
                    size.width * 0.1f,
                    size.height * 0.6f,
                    size.width * 0.9f,
                    size.height * 1.1f
                )
                // The arc's ends fall at 0.85 × 15 = 12.75dp, the oval's middle height.
                arcTo(rect, 180f, 180f, false)
            }
            drawPath(
                path = path3,
                color = darkGreen,
                style = Stroke(width = 1.8f.dp.toPx())
            )
        })
}
// Share symbol: three nodes joined by two lines.
internal val shareIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(15.dp), onDraw = {
            val spokeColor = Color(0xFF05101FL)
            drawCircle(
                color = spokeColor,
                radius = 2.dp.toPx(),
                center = androidx.compose.ui.geometry.Offset(
                    size.width * 0.75f,
                    size.height * 0.25f
                ),
                style = Stroke(width = 1.8f.dp.toPx())
            )
            drawCircle(
                color = spokeColor,
                radius = 2.dp.toPx(),
                center = androidx.compose.ui.geometry.Offset(
                    size.width * 0.25f,
                    size.height * 0.5f
                ),
                style = Stroke(width = 1.8f.dp.toPx())
            )
            drawCircle(
                color = spokeColor,
                radius = 2.dp.toPx(),
                center = androidx.compose.ui.geometry.Offset(
                    size.width * 0.75f,
                    size.height * 0.75f
                ),
                style = Stroke(width = 1.8f.dp.toPx())
            )
            drawLine(
                color = spokeColor,
                start = androidx.compose.ui.geometry.Offset(
                    size.width * 0.35f,
                    size.height * 0.45f
                ),
                end = androidx.compose.ui.geometry.Offset(
                    size.width * 0.65f,
                    size.height * 0.3f
                ),
                strokeWidth = 1.8f.dp.toPx()
            )
            drawLine(
                color = spokeColor,
                start = androidx.compose.ui.geometry.Offset(
                    size.width * 0.35f,
                    size.height * 0.55f
                ),
                end = androidx.compose.ui.geometry.Offset(
                    size.width * 0.65f,
                    size.height * 0.7f
                ),
                strokeWidth = 1.8f.dp.toPx()
            )
        })
}
// Download symbol: open tray with a downward arrow.
internal val downloadIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(15.dp), onDraw = {
            val path4 = Path().apply {
                // The first subpath is a U-shaped tray open at the top. On the 15dp canvas its
                // side walls rise from the bottom edge to 9.75dp. The bottom corners come out
                // rounded because of StrokeJoin.Round.
                moveTo(0f, size.height * 0.65f)
                lineTo(0f, size.height)
                lineTo(size.width, size.height)
                lineTo(size.width, size.height * 0.65f)
                // moveTo starts a new subpath, so the stem is not joined to the tray's right wall.
                // It starts at the top edge, and its lower end meets the arrow tip.
                moveTo(size.width / 2f, 0f)
                lineTo(size.width / 2f, size.height * 0.65f)
                // The chevron's wings sit 0.2 of the height above the tip. On 15dp that puts them
                // at 6.75dp, 3.75dp each side of center, with the tip at 9.75dp. The round cap
                // rounds the open ends of each wing.
                moveTo(size.width * 0.25f, size.height * 0.45f)
                lineTo(size.width / 2f, size.height * 0.65f)
                lineTo(size.width * 0.75f, size.height * 0.45f)
            }
            drawPath(
                path = path4,
                color = darkInk,
                style = Stroke(
                    width = 1.8f.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        })
}
// QR code: three finder squares and a small square in the corner.
internal val qrCodeIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(16.dp), onDraw = {
            drawRect(
                color = darkCyan,
                topLeft = androidx.compose.ui.geometry.Offset.Zero,
                size = androidx.compose.ui.geometry.Size(
                    6.dp.toPx(),
                    6.dp.toPx()
                ),
                style = Stroke(width = 1.6f.dp.toPx())
            )
            drawRect(
                color = darkCyan,
                topLeft = androidx.compose.ui.geometry.Offset(
                    10.dp.toPx(),
                    0f
                ),
                size = androidx.compose.ui.geometry.Size(
                    6.dp.toPx(),
                    6.dp.toPx()
                ),
                style = Stroke(width = 1.6f.dp.toPx())
            )
            drawRect(
                color = darkCyan,
                topLeft = androidx.compose.ui.geometry.Offset(
                    0f,
                    10.dp.toPx()
                ),
                size = androidx.compose.ui.geometry.Size(
                    6.dp.toPx(),
                    6.dp.toPx()
                ),
                style = Stroke(width = 1.6f.dp.toPx())
            )
            drawRect(
                color = darkCyan,
                topLeft = androidx.compose.ui.geometry.Offset(
                    11.dp.toPx(),
                    11.dp.toPx()
                ),
                size = androidx.compose.ui.geometry.Size(
                    4.dp.toPx(),
                    4.dp.toPx()
                ),
                style = Stroke(width = 1.6f.dp.toPx())
            )
        })
}
// Paper plane outline.
internal val sendIcon: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(16.dp), onDraw = {
            val path5 = Path().apply {
                // The coordinates are absolute dp, not fractions, so the outline fits the 16dp
                // canvas and would not scale if the size changed. The outline starts at the tail
                // point on the left middle.
                moveTo(2.dp.toPx(), 8.dp.toPx())
                lineTo(14.dp.toPx(), 2.dp.toPx())
                lineTo(11.dp.toPx(), 14.dp.toPx())
                // The fourth vertex lies inside the triangle formed by the first three, which cuts
                // the notch into the plane's rear edge.
                lineTo(8.dp.toPx(), 9.dp.toPx())
                // close() adds the last edge from (8, 9) back to (2, 8). It joins that corner with
                // the round join, where an unclosed path would leave two round caps instead.
                close()
            }
            drawPath(
                path = path5,
                color = darkViolet,
                style = Stroke(
                    width = 1.6f.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        })
}
