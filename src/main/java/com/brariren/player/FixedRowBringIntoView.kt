/*
 * Gives Compose focus handling a zero scroll distance for any item offset, size or container size.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.BringIntoViewSpec

// Never scrolls to bring a focused item into view, so rows stay in place.
object FixedRowBringIntoView : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}
