package com.calvenix.app.ui.main

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Ticket shape with rounded corners and side notches.
 *
 * Uses Compass Points: East = Right edge, West = Left edge, North = Top edge, South = Bottom edge.
 * Creates half-circle notches on the left and right borders.
 */
class TicketShape(
    private val cornerRadiusDp: Float = 14f,
    private val notchRadiusDp: Float = 5f
) : Shape {
    /**
     * Corners are quadratic curves, not true arcs. The notches fit only if height is at least 2 *
     * (corner + notch) px. With the defaults at density 2, cr = 28 and nr = 10, so height must be
     * at least 76 px.
     */
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Converts dp to px, e.g. 14 dp at density 2 gives 28 px.
        val cornerRadiusPx = cornerRadiusDp * density.density
        val notchRadiusPx = notchRadiusDp * density.density

        val path = Path().apply {
            val w = size.width
            val h = size.height
            val cr = cornerRadiusPx
            val nr = notchRadiusPx

            // Start at North-West (top-left) plus corner radius
            moveTo(cr, 0f)

            // Top North edge
            lineTo(w - cr, 0f)
            // Top-right corner (North-East)
            quadraticBezierTo(w, 0f, w, cr)

            // Right East edge with Notch
            lineTo(w, h / 2f - nr)
            // Cut half-circle into East border
            arcTo(
                rect = Rect(w - nr, h / 2f - nr, w + nr, h / 2f + nr),
                startAngleDegrees = 270f,
                sweepAngleDegrees = -180f,
                forceMoveTo = false
            )
            // The arc is centred on the edge and sweeps counter-clockwise from top to bottom
            // through its leftmost point, so the notch cuts inward.
            lineTo(w, h - cr)

            // Bottom-right corner (South-East)
            quadraticBezierTo(w, h, w - cr, h)
            // Bottom South edge
            lineTo(cr, h)
            // Bottom-left corner (South-West)
            quadraticBezierTo(0f, h, 0f, h - cr)

            // Left West edge with Notch
            lineTo(0f, h / 2f + nr)
            // Cut half-circle into West border
            arcTo(
                rect = Rect(-nr, h / 2f - nr, nr, h / 2f + nr),
                startAngleDegrees = 90f,
                sweepAngleDegrees = -180f,
                forceMoveTo = false
            )
            // The west arc runs bottom to top through its rightmost point, again biting into the
            // shape.
            lineTo(0f, cr)

            // Top-left corner (North-West)
            quadraticBezierTo(0f, 0f, cr, 0f)
            close()
        }
        // Generic outline because the path is neither a rectangle nor a rounded rectangle.
        return Outline.Generic(path)
    }
}
