/*
 * Removes a listener from the ExoPlayer when the Compose effect that added it is disposed, so the
 * player stops calling it.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
