/*
 * Reveals the overlay when a navigation or confirm key is released, but only while neither the
 * overlay nor the exit prompt is showing. It returns true only for keys it handled, so every other
 * key keeps propagating.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class PlayerKeyHandler(
    private val showOverlay: MutableState<Boolean>,
    private val showExitPrompt: MutableState<Boolean>,
    private val overlayActivityId: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyUp is handled, so each press reveals once.
        if (event.type != KeyEventType.KeyUp || showOverlay.value || showExitPrompt.value) return false
        return when (event.key) {
            Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.DirectionUp, Key.DirectionDown -> {
                revealOverlay(showOverlay, overlayActivityId)
                true
            }
            else -> false
        }
    }
}
