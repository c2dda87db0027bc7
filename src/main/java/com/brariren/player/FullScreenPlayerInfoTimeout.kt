/*
 * Waits timeoutMs (the appearance's panels timeout), then hides the channel info and clears gear focus; it does nothing if the
 * info is already hidden or settings are open.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun fullScreenPlayerInfoTimeout(
    showChannelInfo: MutableState<Boolean>,
    showPlayerSettings: MutableState<Boolean>,
    gearFocused: MutableState<Boolean>,
    fullScreenFocusRequester: FocusRequester,
    timeoutMs: Long
) {
    if (!showChannelInfo.value || showPlayerSettings.value) return
    delay(timeoutMs)
    // Focus moves to the full-screen target only when the gear held it.
    if (gearFocused.value) {
        runCatching { fullScreenFocusRequester.requestFocus() }
    }
    gearFocused.value = false
    showChannelInfo.value = false
}
