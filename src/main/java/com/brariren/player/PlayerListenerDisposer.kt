/*
 * When the effect is disposed, saves progress through saveProgressNow with the shared completion
 * flag, then detaches the listener from the player.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposer(
    private val player: ExoPlayer,
    private val listener: MoviePlayerListener,
    private val onProgressChanged: (Long, Long) -> Unit,
    private val completionReported: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        saveProgressNow(player, onProgressChanged, completionReported)
        // After the listener is removed, this player no longer writes state or sends completion
        // callbacks through it.
        player.removeListener(listener)
    }
}
