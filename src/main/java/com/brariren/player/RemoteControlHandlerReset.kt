/*
 * When the effect is disposed, clears the shared remote-control handler so that no stale handler
 * remains.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult

class RemoteControlHandlerReset : DisposableEffectResult {
    override fun dispose() {
        PlayerRemoteControlBridge.handler = null
    }
}
