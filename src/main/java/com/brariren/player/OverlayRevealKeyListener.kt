/*
 * Key listener that, while neither the overlay nor the exit prompt is shown, turns a released
 * arrow, center or Enter key into a revealOverlay call and consumes it.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class OverlayRevealKeyListener(
    private val showOverlay: MutableState<Boolean>,
    private val showExitPrompt: MutableState<Boolean>,
    private val overlayActivityId: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-ups act here; any other event type, visible layer or key returns false so the
        // event keeps propagating.
        if (event.type != KeyEventType.KeyUp || showOverlay.value || showExitPrompt.value) return false
        return when (event.key) {
            Key.DirectionLeft,
            Key.DirectionRight,
            Key.DirectionCenter,
            Key.Enter,
            Key.DirectionUp,
            Key.DirectionDown -> {
                revealOverlay(showOverlay, overlayActivityId)
                // Consuming the key-up stops other handlers from also treating this key.
                true
            }
            else -> false
        }
    }
}
