/*
 * Undoes an episode's player hookup on disposal. It first saves progress through
 * saveSeriesProgressNow with the shared completion flag, then removes the listener from the
 * player.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class RemoveProgressListener(
    private val player: ExoPlayer,
    private val listener: SeriesEpisodePlayerListener,
    private val onProgressChanged: (Long, Long) -> Unit,
    private val completionReported: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        saveSeriesProgressNow(player, onProgressChanged, completionReported)
        player.removeListener(listener)
    }
}
