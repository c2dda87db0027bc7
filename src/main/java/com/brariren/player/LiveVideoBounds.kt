/*
 * Computes the rectangle, in viewport pixels, that a video covers once it is scaled by a
 * ContentScale, centred and clipped to the viewport.
 */
package com.brariren.player

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import kotlin.math.roundToInt

fun visibleLiveVideoBounds(
    viewportWidth: Int,
    viewportHeight: Int,
    videoSize: Size?,
    contentScale: ContentScale
): Rect {
    val width = viewportWidth.coerceAtLeast(0).toFloat()
    val height = viewportHeight.coerceAtLeast(0).toFloat()
    // An empty viewport, or a missing or empty video size, returns the whole viewport.
    if (width == 0f || height == 0f || videoSize == null || videoSize.width <= 0f || videoSize.height <= 0f) {
        return Rect(0f, 0f, width, height)
    }

    val scale = contentScale.computeScaleFactor(
        srcSize = videoSize,
        dstSize = Size(width, height)
    )
    val visibleWidth = (videoSize.width * scale.scaleX).roundToInt().toFloat()
    val visibleHeight = (videoSize.height * scale.scaleY).roundToInt().toFloat()
    // Example: 1920x1080 under Fit in a 1000x1000 viewport scales to 1000x563, so top is 218.5;
    // larger content is clamped to the viewport.
    val left = ((width - visibleWidth) / 2f).coerceAtLeast(0f)
    val top = ((height - visibleHeight) / 2f).coerceAtLeast(0f)
    return Rect(
        left = left,
        top = top,
        right = (left + visibleWidth).coerceAtMost(width),
        bottom = (top + visibleHeight).coerceAtMost(height)
    )
}
