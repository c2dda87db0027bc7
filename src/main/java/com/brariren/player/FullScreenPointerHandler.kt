/*
 * Watches each touch gesture on the full-screen player and calls revealOverlay only when the first
 * finger lifts without moving beyond touch slop and did not go down within 36 dp of the right
 * edge. The loop follows that one pointer by its id, recording movement and release until the
 * gesture ends.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class FullScreenPointerHandler(
    private val showChannelInfo: MutableState<Boolean>,
    private val overlayRequestId: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Also accepts a down already consumed by other pointer handlers, so taps over them
            // still count.
            val down = awaitFirstDown(requireUnconsumed = false)
            val downPosition = down.position
            val touchSlop = viewConfiguration.touchSlop
            val touchSlopSquared = touchSlop * touchSlop
            val rightEdgeGuardPx = 36.dp.toPx()
            // Example: with 36 dp at density 3 (108 px) on a 1080 px wide area, downs at x ≥ 972
            // count as the edge.
            val wasOverSettingsEdge = downPosition.x >= size.width - rightEdgeGuardPx
            var hasMoved = false
            var released = false

            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer is missing from an event, the loop exits with released
                // still false, so nothing is revealed.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // Compares squared distances to avoid a square root; once set, hasMoved stays true
                // even if the finger returns.
                if ((change.position - downPosition).getDistanceSquared() > touchSlopSquared) {
                    hasMoved = true
                }
                if (!change.pressed) {
                    released = true
                    break
                }
            }

            // Only a plain tap that did not start on the right edge reveals the overlay.
            if (released && !hasMoved && !wasOverSettingsEdge) {
                revealOverlay(showChannelInfo, overlayRequestId)
            }
        }
    }
}
