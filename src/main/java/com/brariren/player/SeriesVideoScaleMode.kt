/*
 * Pairs each user-facing video scaling label with the Compose ContentScale used to draw series
 * video.
 */
package com.brariren.player

import androidx.compose.ui.layout.ContentScale

internal enum class SeriesVideoScaleMode(
    val label: String,
    val contentScale: ContentScale
) {
    FIT("Best Fit", ContentScale.Fit),
    /**
     * FillBounds fills both axes, so aspect ratio is not kept.
     */
    STRETCH("Stretched Fit", ContentScale.FillBounds),
    HORIZONTAL_FIT("Horizontal Fit", ContentScale.FillWidth),
    VERTICAL_FIT("Vertical Fit", ContentScale.FillHeight)
}
