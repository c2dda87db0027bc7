/*
 * Counts key presses while the overlay is visible by incrementing overlayActivityId, without ever
 * consuming the key event.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class OverlayActivityKeyListener(
    private val showOverlay: MutableState<Boolean>,
    private val overlayActivityId: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (showOverlay.value && event.type == KeyEventType.KeyDown) {
            // Only KeyDown counts, so one press and release adds exactly one.
            overlayActivityId.value += 1
        }
        // Only records activity; the event is never consumed.
        return false
    }
}
