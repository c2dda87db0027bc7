/*
 * Hides the overlay after four seconds, but only if it was showing with neither the settings panel
 * nor a track menu open.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideOverlayAfterIdle(
    showOverlay: MutableState<Boolean>,
    showPlayerSettings: MutableState<Boolean>,
    activeMenu: MutableState<SeriesTrackMenu?>
) {
    if (showOverlay.value && !showPlayerSettings.value && activeMenu.value == null) {
        delay(4000L)
        showOverlay.value = false
    }
}
