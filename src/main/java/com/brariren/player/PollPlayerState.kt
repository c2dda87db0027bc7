/*
 * Copies the player's position, duration and playing flag into Compose state every half second
 * until the calling coroutine is cancelled.
 */
package com.brariren.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun pollSeriesPlayerState(
    player: ExoPlayer,
    currentPositionState: MutableLongState,
    durationState: MutableLongState,
    isPlayingState: MutableState<Boolean>,
) {
    while (true) {
        currentPositionState.longValue = player.currentPosition.coerceAtLeast(0L)
        // An unknown or unset duration (zero or negative) is stored as 0.
        durationState.longValue = player.duration.takeIf { it > 0L } ?: 0L
        isPlayingState.value = player.isPlaying
        delay(500L)
    }



}
