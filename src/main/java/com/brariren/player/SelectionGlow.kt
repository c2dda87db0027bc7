/*
 * Provides a draw modifier that paints concentric rounded outlines behind the content, reaching
 * outside its bounds.
 */
package com.brariren.player

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws a layered white outline glow around the element while [active],
 * fading out as the layers spread further from the edge.
 */
internal fun Modifier.selectionGlow(
    active: Boolean,
    strength: Float = 1f,
    radius: Dp = 7.dp,
): Modifier {
    // When inactive, the receiver is returned unchanged, so no draw cache is added.
    if (!active) return this

    return drawWithCache {
        // Pixel sizes are converted once per cache build and reused on every draw.
        val cornerRadius = radius.toPx()
        val stepPx = 0.75.dp.toPx()
        val strokePx = 1.5.dp.toPx()
        val stroke = Stroke(width = strokePx)

        onDrawBehind {
            // At strength 1, step 6 spreads 4.5dp with alpha 0.16/6 ≈ 0.027, and step 1 spreads
            // 0.75dp with alpha 0.16. Step 1 is drawn last, so the brightest ring lies nearest the
            // edge.
            for (step in 6 downTo 1) {
                val spread = stepPx * step
                val alpha = ((7 - step) * 0.16f / 6f * strength).coerceIn(0f, 1f)
                drawRoundRect(
                    color = Color.White.copy(alpha = alpha),
                    topLeft = Offset(-spread, -spread),
                    size = Size(size.width + spread * 2f, size.height + spread * 2f),
                    cornerRadius = CornerRadius(cornerRadius + spread),
                    style = stroke,
                )
            }
        }
    }
}
