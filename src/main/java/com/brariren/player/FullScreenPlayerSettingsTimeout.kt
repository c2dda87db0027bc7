/*
 * Closes the player settings four seconds after they open, clearing the selected page, channel
 * info and gear focus, then moves focus to the full-screen requester; runCatching discards any
 * failure from requestFocus.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun fullScreenPlayerSettingsTimeout(
    showPlayerSettings: MutableState<Boolean>,
    activeSettingsPage: MutableState<LivePlayerSettingsPage?>,
    showChannelInfo: MutableState<Boolean>,
    gearFocused: MutableState<Boolean>,
    fullScreenFocusRequester: FocusRequester
) {
    if (!showPlayerSettings.value) return
    delay(4000L)
    activeSettingsPage.value = null
    showPlayerSettings.value = false
    showChannelInfo.value = false
    gearFocused.value = false
    runCatching { fullScreenFocusRequester.requestFocus() }
}
