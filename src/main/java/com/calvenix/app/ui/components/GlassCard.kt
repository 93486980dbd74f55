/*
 * Draws a rounded dark panel around caller content by chaining, in order, a shadow layer, a clip
 * to 30 dp corners, the DarkGlass fill, a 1 dp DarkGlassBrd outline and the inner padding.
 */
package com.calvenix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkGlassBrd

/**
 * Tarjeta con efecto glass para la UI
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = modifier
            .graphicsLayer {
                // The shadow is set on a layer placed before the clip, so the later clip does not
                // cut the shadow away.
                shadowElevation = 40f
                // This must match the 30 dp clip and border shape so the shadow follows the same
                // rounded outline.
                shape = RoundedCornerShape(30.dp)
                ambientShadowColor = Color.Black.copy(alpha = 0.8f)
            }
            .clip(RoundedCornerShape(30.dp))
            .background(DarkGlass)
            .border(1.dp, DarkGlassBrd, RoundedCornerShape(30.dp))
            .padding(horizontal = 28.dp, vertical = 32.dp)
    ) {
        // The content is laid out in BoxScope inside 28 dp side and 32 dp top and bottom padding.
        content()
    }
}
