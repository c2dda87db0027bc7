/*
 * Clears the shared back handler on dispose only while it still holds this handler, leaving any
 * newer registration in place.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult

internal class BackHandlerDisposable(
    private val hardwareBackHandler: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        if (PlayerBackControlBridge.handler === hardwareBackHandler) {
            PlayerBackControlBridge.handler = null
        }
    }
}
