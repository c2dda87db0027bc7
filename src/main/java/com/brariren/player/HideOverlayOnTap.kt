/*
 * Any tap detected in this pointer area hides the player overlay and changes nothing else.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.hideOverlayOnTap(
    showOverlay: MutableState<Boolean>
) {
    detectTapGestures(
        onTap = {
            showOverlay.value = false
        }
    )
}
