/*
 * On disposal, detaches the listener and then releases whichever player the state holds at that
 * moment, which may differ from the player the effect started with.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class PlayerReleaseDisposable(
    private val listener: Player.Listener,
    private val playerState: MutableState<Player>
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value.removeListener(listener)
        playerState.value.release()
    }
}
