/*
 * Reveals the overlay only for a clean tap. The tracked pointer must lift without moving farther
 * than the touch slop from where it went down. A press that starts inside the right-edge guard
 * strip never reveals it.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

internal suspend fun AwaitPointerEventScope.revealOverlayOnTap(
    showOverlay: MutableState<Boolean>,
    overlayActivityId: MutableState<Int>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val startX = down.position.x
    val startY = down.position.y
    val touchSlop = viewConfiguration.touchSlop
    // Squared distances avoid a square root: with a slop of 8 px, a drift of (6, 6) gives 72 > 64,
    // so the press counts as moved.
    val touchSlopSquared = touchSlop * touchSlop
    // Touches starting this close to the right edge are left to the edge controls.
    val rightEdgeGuardPx = 36.dp.toPx()
    val startedOnRightEdge = startX >= size.width - rightEdgeGuardPx
    var moved = false
    var released = false

    while (true) {
        val event = awaitPointerEvent()
        // If the pointer's change vanishes from the event, the loop ends with released still false
        // and nothing is revealed.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        val dx = change.position.x - startX
        val dy = change.position.y - startY
        if ((dx * dx) + (dy * dy) > touchSlopSquared) {
            moved = true
        }
        if (change.pressed) {
            continue
        }
        released = true
        break
    }

    if (released && !moved && !startedOnRightEdge) {
        revealOverlay(showOverlay, overlayActivityId)
    }
}
