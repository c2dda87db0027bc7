/*
 * Repeats the tap check for every new gesture in turn, so each separate tap on the player can
 * reveal the overlay.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.revealOverlayOnGesture(
    showOverlay: MutableState<Boolean>,
    overlayActivityId: MutableState<Int>
) {
    awaitEachGesture {
        revealOverlayOnTap(showOverlay, overlayActivityId)
    }
}
