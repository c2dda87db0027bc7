/*
 * Holds a poster grid's row height and visible viewport height in Dp.
 */
package com.brariren.player

import androidx.compose.ui.unit.Dp

data class PosterGridDimensions(
    val rowHeight: Dp,
    val viewportHeight: Dp,
)
