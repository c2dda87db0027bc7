/*
 * Sends focus to the exit prompt's resume target, the play control or the root, depending on which
 * layer is visible.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun syncPlayerFocus(
    showExitPrompt: MutableState<Boolean>,
    resumeFocusRequester: FocusRequester,
    showOverlay: MutableState<Boolean>,
    showPlayerSettings: MutableState<Boolean>,
    playFocusRequester: FocusRequester,
    rootFocusRequester: FocusRequester
) {
    if (showExitPrompt.value) {
        // runCatching swallows any exception from requestFocus, such as from a requester not yet
        // attached.
        runCatching { resumeFocusRequester.requestFocus() }
    } else if (showOverlay.value && !showPlayerSettings.value) {
        delay(45)
        runCatching { playFocusRequester.requestFocus() }
    } else if (!showOverlay.value) {
        runCatching { rootFocusRequester.requestFocus() }
    }
}
