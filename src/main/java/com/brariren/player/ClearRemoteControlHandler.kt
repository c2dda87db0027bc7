/*
 * Clears the shared remote-control handler when the owning effect leaves composition.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult

private class ClearRemoteControlHandler : DisposableEffectResult {
    override fun dispose() {
        PlayerRemoteControlBridge.handler = null
    }
}
