/*
 * Clears the volume overlay flag after 1600 ms, and skips the wait when the overlay is already
 * hidden.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideHardwareVolumeOverlayAfterDelay(showHardwareVolumeOverlay: MutableState<Boolean>) {
    if (showHardwareVolumeOverlay.value) {
        delay(1600)
        showHardwareVolumeOverlay.value = false
    }
}
