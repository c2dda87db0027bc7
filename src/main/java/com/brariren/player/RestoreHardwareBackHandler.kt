/*
 * On disposal, clears the shared back handler only if it is still this one, so a newer handler is
 * kept.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult

private class RestoreHardwareBackHandler(
    private val hardwareBackHandler: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        if (PlayerBackControlBridge.handler === hardwareBackHandler) {
            PlayerBackControlBridge.handler = null
        }
    }
}
