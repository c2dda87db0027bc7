/*
 * On any tap, closes the active track menu and player settings, then reveals the overlay through
 * revealOverlay, so one tap both dismisses menus and brings the controls back.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PlayerTapMenuDismissHandler(
    private val activeMenu: MutableState<MovieTrackMenu?>,
    private val showPlayerSettings: MutableState<Boolean>,
    private val showOverlay: MutableState<Boolean>,
    private val overlayActivityId: MutableState<Int>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {
            activeMenu.value = null
            showPlayerSettings.value = false
            revealOverlay(showOverlay, overlayActivityId)
        })
    }
}
