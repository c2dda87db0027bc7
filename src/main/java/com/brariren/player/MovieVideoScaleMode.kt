/*
 * Pairs each display label with a Compose ContentScale; STRETCH uses FillBounds, which scales
 * width and height independently.
 */
package com.brariren.player

import androidx.compose.ui.layout.ContentScale

internal enum class MovieVideoScaleMode(val label: String, val contentScale: ContentScale) {
    FIT("Best Fit", ContentScale.Fit),
    STRETCH("Stretched Fit", ContentScale.FillBounds),
    HORIZONTAL_FIT("Horizontal Fit", ContentScale.FillWidth),
    VERTICAL_FIT("Vertical Fit", ContentScale.FillHeight)
}
