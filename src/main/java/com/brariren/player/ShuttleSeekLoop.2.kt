/*
 * Shuttles playback by repeated seeks in the shuttle direction, waiting for a preview after each
 * jump, and stops the shuttle at either media end.
 */
package com.brariren.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicLong

internal suspend fun shuttleSeekLoop(
    player: ExoPlayer,
    shuttleFrames: AtomicLong,
    shuttleDirection: MutableState<Int>,
    shuttleSpeed: MutableState<Int>,
    currentPosition: MutableLongState
) {
    // Zero direction or non-positive speed means no shuttle is running.
    if (shuttleDirection.value == 0 || shuttleSpeed.value <= 0) {
        return
    }
    // Keep seeking until the start or the end of the media is reached.
    do {
        val previousFrame = shuttleFrames.get()
        // An unknown duration becomes Long.MAX_VALUE, so only reaching zero can end a shuttle.
        val duration = player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
        // From 20 000 ms, direction -1 at speed 5 targets -10 000, clamps to 0 and ends the loop.
        val seekStepMs = when (shuttleSpeed.value) {
            5 -> 30_000L
            10 -> 60_000L
            else -> 10_000L
        }
        val target = (
            player.currentPosition +
                (seekStepMs * shuttleDirection.value)
            ).coerceIn(0L, duration)
        player.seekTo(target)
        currentPosition.longValue = target
        awaitShuttlePreview(player, shuttleFrames, previousFrame)
    } while (target > 0L && (duration == Long.MAX_VALUE || target < duration))
    stopShuttle(shuttleDirection, shuttleSpeed)
}
