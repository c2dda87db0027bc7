/*
 * Handles remote keys on the full-screen player and returns true when a key is consumed. While the
 * settings panel is open, it swallows navigation and confirm keys and counts presses as activity.
 * Otherwise it acts only on key-up. With the info overlay hidden, Up and Down change channel. With
 * the overlay shown, the direction keys re-reveal it and move focus between the gear and the
 * full-screen surface. Center and Enter toggle the overlay.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class FullScreenPlayerKeyHandler(
    private val onPreviousChannel: () -> Unit,
    private val onNextChannel: () -> Unit,
    private val showPlayerSettings: MutableState<Boolean>,
    private val settingsActivityId: MutableState<Int>,
    private val showChannelInfo: MutableState<Boolean>,
    private val overlayRequestId: MutableState<Int>,
    private val gearFocusRequester: FocusRequester,
    private val gearFocused: MutableState<Boolean>,
    private val fullScreenFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // While the settings panel is open, navigation keys are consumed and count as activity
        if (isPlayerSettingsShown(showPlayerSettings)) {
            // Key-down and key-up are both consumed, but only key-down increments the counter, so
            // one press adds exactly 1.
            val handled = event.key == Key.DirectionUp ||
                event.key == Key.DirectionDown ||
                event.key == Key.DirectionLeft ||
                event.key == Key.DirectionRight ||
                event.key == Key.DirectionCenter ||
                event.key == Key.Enter
            if (handled && event.type == KeyEventType.KeyDown) {
                writeSettingsActivityId(settingsActivityId, readSettingsActivityId(settingsActivityId) + 1)
            }
            return handled
        }
        // Key-down is not handled, so each action fires once, on release.
        if (event.type != KeyEventType.KeyUp) return false
        return when (event.key) {
            Key.DirectionUp -> {
                if (isChannelInfoShown(showChannelInfo)) {
                    revealOverlay(showChannelInfo, overlayRequestId)
                    // runCatching drops any exception from requestFocus, for example when the
                    // requester is not attached.
                    runCatching { gearFocusRequester.requestFocus() }
                } else if (event.key == Key.DirectionUp) {
                    onPreviousChannel()
                }
                true
            }
            Key.DirectionRight -> {
                if (isChannelInfoShown(showChannelInfo)) {
                    revealOverlay(showChannelInfo, overlayRequestId)
                    runCatching { gearFocusRequester.requestFocus() }
                } else if (event.key == Key.DirectionUp) {
                    onPreviousChannel()
                }
                true
            }
            Key.DirectionDown -> {
                if (isChannelInfoShown(showChannelInfo)) {
                    revealOverlay(showChannelInfo, overlayRequestId)
                    // gearFocused is cleared before focus moves to the full-screen surface, so the
                    // flag does not stay set after focus leaves the gear.
                    writeGearFocused(gearFocused, false)
                    runCatching { fullScreenFocusRequester.requestFocus() }
                } else {
                    onNextChannel()
                }
                true
            }
            Key.DirectionLeft -> {
                if (isChannelInfoShown(showChannelInfo)) {
                    revealOverlay(showChannelInfo, overlayRequestId)
                    writeGearFocused(gearFocused, false)
                    runCatching { fullScreenFocusRequester.requestFocus() }
                    true
                } else {
                    // Left with the overlay hidden is left unconsumed, so other handlers can still
                    // receive it.
                    false
                }
            }
            Key.DirectionCenter, Key.Enter -> {
                // A shown overlay is hidden directly. A hidden one is brought up through
                // revealOverlay, the same way the direction keys do it.
                val wasShown = isChannelInfoShown(showChannelInfo)
                if (wasShown) {
                    writeChannelInfoShown(showChannelInfo, false)
                } else {
                    revealOverlay(showChannelInfo, overlayRequestId)
                }
                true
            }
            else -> false
        }
    }
}
