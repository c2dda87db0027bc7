/*
 * Pointer input handler whose whole behavior is running a tap detector with an empty callback.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps so they do not reach content behind the PIN prompt.
internal object ParentalPinPromptTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap is enough, because the detector itself takes the tap events.
        detectTapGestures(onTap = { })
    }
}
