/*
 * Reveals the overlay on a plain tap. Each gesture follows the first pointer until it lifts or
 * vanishes, and counts as a tap only if it never moved past the touch slop and did not start in
 * the right-edge strip.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

class PlayerTapRevealHandler(
    private val showOverlay: MutableState<Boolean>,
    private val overlayActivityId: MutableState<Int>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a down already consumed elsewhere still be tracked.
            val down = awaitFirstDown(requireUnconsumed = false)
            val startPointer = down.position
            val touchSlop = viewConfiguration.touchSlop
            // Squared distances avoid a square root: a slop of 8 px gives 64, so a drift of 6 px
            // right and 6 px down (72) counts as movement.
            val touchSlopSquared = touchSlop * touchSlop
            // Touches starting within this strip at the right edge never reveal the overlay
            val rightEdgeGuardPx = 36.dp.toPx()
            val startedNearRightSingleTouchZone = startPointer.x >= size.width - rightEdgeGuardPx
            var movedBeyondTapSlop = false
            var pointerStillDown = true
            while (pointerStillDown) {
                val event = awaitPointerEvent()
                // If the tracked pointer is missing from an event, the loop ends with
                // pointerStillDown still true, so no reveal happens.
                val trackedChange = event.changes.firstOrNull { it.id == down.id } ?: break
                val dx = trackedChange.position.x - startPointer.x
                val dy = trackedChange.position.y - startPointer.y
                val movedSquared = (dx * dx) + (dy * dy)
                if (movedSquared > touchSlopSquared) movedBeyondTapSlop = true
                pointerStillDown = trackedChange.pressed
            }
            if (!pointerStillDown && !movedBeyondTapSlop && !startedNearRightSingleTouchZone) {
                revealOverlay(showOverlay, overlayActivityId)
            }
        }
    }
}
