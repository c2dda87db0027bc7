/*
 * On a tap, closes the player settings by clearing the active page and hiding the settings panel,
 * then calls revealOverlay with the channel-info and request-id states. detectTapGestures decides
 * what counts as a tap, so drags and long presses change nothing.
 */
package com.brariren.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullScreenTapSettingsHandler(
    private val activeSettingsPage: MutableState<LivePlayerSettingsPage?>,
    private val showPlayerSettings: MutableState<Boolean>,
    private val showChannelInfo: MutableState<Boolean>,
    private val overlayRequestId: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {
            activeSettingsPage.value = null
            showPlayerSettings.value = false
            revealOverlay(showChannelInfo, overlayRequestId)
        })
    }
}
