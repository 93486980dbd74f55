/*
 * Defines three composable icon lambdas, each drawing into a fixed 14dp Canvas in the Color passed
 * at the call site. Every coordinate is a fraction of the canvas size, so the shapes scale with
 * it. At 14dp, the check mark of pointIcon1 runs through roughly (2.8, 7.6), (5.3, 10.1) and
 * (11.2, 4.2) dp. pointIcon3 strokes three rounded squares, each 35% of the side (4.9dp at 14dp),
 * in the top-left, top-right and bottom-left corners. It then draws its remaining strokes as one
 * Path, whose moveTo calls split it into separate segments. None of the lambdas keeps state
 * between calls.
 */
@file:Suppress("UNCHECKED_CAST")

package com.calvenix.app.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The three point icons of InvitesEmptyScreen, in the order of its points. Each takes its tint per
 * call, so one instance serves every color.
 */
	// Check mark icon
	internal val pointIcon1: @Composable (Color) -> Unit = {
			color: Color
			->
			Canvas(
				modifier = Modifier.size(14.dp), onDraw = {
					val path = Path()
					path.moveTo(size.width * 0.2f, size.height * 0.54f)
					path.lineTo(size.width * 0.38f, size.height * 0.72f)
					path.lineTo(size.width * 0.8f, size.height * 0.3f)
					drawPath(
						path,
						color,
						style = Stroke(width = 2.4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
					)
				}
			)
		}

	/**
	 * Draws a ring using drawCircle's default center and radius, which is half the shorter side
	 * (7dp here). The 2dp stroke is centered on that radius, so its outer 1dp lies past the Canvas
	 * bounds.
	 */
	internal val pointIcon2: @Composable (Color) -> Unit = {
			color: Color
			->
			Canvas(
				modifier = Modifier.size(14.dp), onDraw = {
					drawCircle(color, style = Stroke(2.dp.toPx()))
				}
			)
		}

	// QR code icon: three corner squares plus a small pattern in the bottom-right quadrant
	internal val pointIcon3: @Composable (Color) -> Unit = {
			color: Color
			->
			Canvas(
				modifier = Modifier.size(14.dp), onDraw = {
					val strokeW = 2.dp.toPx()
					val rWidth = size.width * 0.35f
					val rHeight = size.height * 0.35f
					val style = Stroke(strokeW)
					drawRoundRect(color, Offset(0f, 0f), Size(rWidth, rHeight), CornerRadius(1.2.dp.toPx()), style)
					drawRoundRect(color, Offset(size.width - rWidth, 0f), Size(rWidth, rHeight), CornerRadius(1.2.dp.toPx()), Stroke(strokeW))
					drawRoundRect(color, Offset(0f, size.height - rHeight), Size(rWidth, rHeight), CornerRadius(1.2.dp.toPx()), Stroke(strokeW))
					val path = Path()
					path.moveTo(size.width * 0.58f, size.height * 0.58f)
					path.lineTo(size.width * 0.72f, size.height * 0.58f)
					path.lineTo(size.width * 0.72f, size.height * 0.72f)
					path.moveTo(size.width * 0.88f, size.height * 0.72f)
					path.lineTo(size.width * 0.88f, size.height * 0.88f)
					path.lineTo(size.width * 0.72f, size.height * 0.88f)
					path.moveTo(size.width * 0.58f, size.height * 0.88f)
					path.lineTo(size.width * 0.72f, size.height * 0.88f)
					drawPath(
						path,
						color,
						style = Stroke(width = strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round)
					)
				}
			)
		}
