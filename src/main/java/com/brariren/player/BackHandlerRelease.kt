/*
 * When the effect is disposed, clears the shared back handler only if it is still this instance,
 * so a handler installed later is left untouched.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult

class BackHandlerRelease(
    private val hardwareBackHandler: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        if (PlayerBackControlBridge.handler === hardwareBackHandler) {
            PlayerBackControlBridge.handler = null
        }
    }
}
