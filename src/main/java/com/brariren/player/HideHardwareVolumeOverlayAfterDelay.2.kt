/*
 * Hides the hardware volume overlay 1.6 seconds after it was shown, and does nothing if it is
 * already hidden.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun hideHardwareVolumeOverlayAfterDelay(
    showHardwareVolumeOverlay: MutableState<Boolean>,
) {
    if (showHardwareVolumeOverlay.value) {
        delay(1_600L)
        showHardwareVolumeOverlay.value = false
    }



}
