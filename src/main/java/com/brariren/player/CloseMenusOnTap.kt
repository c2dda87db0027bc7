/*
 * A tap closes the open series track menu and player settings, then reveals the overlay through
 * revealOverlay.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.closeMenusOnTap(
    activeMenu: MutableState<SeriesTrackMenu?>,
    showPlayerSettings: MutableState<Boolean>,
    showOverlay: MutableState<Boolean>,
    overlayActivityId: MutableState<Int>
) {
    detectTapGestures(
        onTap = {
            activeMenu.value = null
            showPlayerSettings.value = false
            revealOverlay(showOverlay, overlayActivityId)
        }
    )
}
