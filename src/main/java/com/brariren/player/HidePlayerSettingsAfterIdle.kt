/*
 * While the settings panel is open, waits four seconds and then closes the track menu, the panel
 * and the overlay together.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hidePlayerSettingsAfterIdle(
    showPlayerSettings: MutableState<Boolean>,
    activeMenu: MutableState<SeriesTrackMenu?>,
    showOverlay: MutableState<Boolean>
) {
    if (showPlayerSettings.value) {
        delay(4000L)
        activeMenu.value = null
        showPlayerSettings.value = false
        showOverlay.value = false
    }
}
