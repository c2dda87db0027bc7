/*
 * Taps on the handled area clear gearFocused and hide the channel info. detectTapGestures fires
 * onTap only after a press is released without being cancelled.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GearTapHandler(
    private val gearFocused: MutableState<Boolean>,
    private val showChannelInfo: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {
            gearFocused.value = false
            showChannelInfo.value = false
        })
    }
}
