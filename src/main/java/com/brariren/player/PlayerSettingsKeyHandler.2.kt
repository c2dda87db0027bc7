/*
 * While player settings are shown, each key press bumps the settings activity id, and no key is
 * ever consumed.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class PlayerSettingsKeyHandler(
    private val showPlayerSettings: MutableState<Boolean>,
    private val settingsActivityId: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (showPlayerSettings.value && event.type == KeyEventType.KeyDown) {
            // Only KeyDown counts, so a press and its release raise the id once.
            settingsActivityId.value = settingsActivityId.value + 1
        }
        // False lets every key continue to other handlers.
        return false
    }
}
