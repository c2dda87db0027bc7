/*
 * Copies the player's position, duration and playing flag into Compose state every 500 ms until
 * the calling coroutine is cancelled.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun pollPlaybackState(
    player: ExoPlayer,
    currentPositionState: MutableState<Long>,
    durationState: MutableState<Long>,
    isPlayingState: MutableState<Boolean>
) {
    while (true) {
        currentPositionState.value = player.currentPosition.coerceAtLeast(0L)
        // An unknown duration (C.TIME_UNSET, which is negative) or a zero duration is stored as 0.
        durationState.value = player.duration.takeIf { it > 0L } ?: 0L
        isPlayingState.value = player.isPlaying
        delay(500)
    }
}
