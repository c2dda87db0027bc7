/*
 * While player settings are showing, bumps settingsActivityId once per KeyDown so observers see
 * key activity. It always returns false, so the key still reaches the settings controls.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class PlayerSettingsKeyHandler(
    private val showPlayerSettings: MutableState<Boolean>,
    private val settingsActivityId: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!showPlayerSettings.value) return false
        if (event.type != KeyEventType.KeyDown) return false
        settingsActivityId.value = settingsActivityId.value + 1
        return false
    }
}
