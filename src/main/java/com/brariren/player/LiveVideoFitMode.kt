/*
 * Cycles four video fit modes in a fixed order and maps each one to the Compose ContentScale used
 * to size the video.
 */
package com.brariren.player

import androidx.compose.ui.layout.ContentScale

internal enum class LiveVideoFitMode {
    ORIGINAL_RATIO,
    STRETCHED_FIT,
    HORIZONTAL_FIT,
    VERTICAL_FIT;

    /**
     * Wraps from the last mode back to the first.
     */
    fun next(): LiveVideoFitMode = when (this) {
        ORIGINAL_RATIO -> STRETCHED_FIT
        STRETCHED_FIT -> HORIZONTAL_FIT
        HORIZONTAL_FIT -> VERTICAL_FIT
        VERTICAL_FIT -> ORIGINAL_RATIO
    }

    val contentScale: ContentScale
        get() = when (this) {
            ORIGINAL_RATIO -> ContentScale.Fit
            STRETCHED_FIT -> ContentScale.FillBounds
            HORIZONTAL_FIT -> ContentScale.FillWidth
            VERTICAL_FIT -> ContentScale.FillHeight
        }
}
