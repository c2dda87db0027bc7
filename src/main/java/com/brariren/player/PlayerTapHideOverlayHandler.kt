/*
 * Hides the overlay on any completed tap using the Compose tap detector. It only ever sets the
 * flag to false.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PlayerTapHideOverlayHandler(
    private val showOverlay: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { showOverlay.value = false })
    }
}
