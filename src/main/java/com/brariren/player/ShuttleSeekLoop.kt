/*
 * Seeks repeatedly by a speed-dependent step while a direction and positive speed are set. It
 * publishes each target and waits in awaitShuttlePreview before the next step, then calls
 * stopShuttle at a media boundary.
 */
package com.brariren.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicLong

suspend fun shuttleSeekLoop(
    shuttleFrames: AtomicLong,
    player: ExoPlayer,
    shuttleDirection: MutableState<Int>,
    shuttleSpeed: MutableState<Int>,
    currentPosition: MutableState<Long>
) {
    if (shuttleDirection.value == 0 || shuttleSpeed.value <= 0) return

    while (true) {
        val lastFrame = shuttleFrames.get()
        // A non-positive (unknown) duration becomes Long.MAX_VALUE, so only the start clamps.
        val duration = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        val seekStepMs = when (shuttleSpeed.value) {
            5 -> 30_000L
            10 -> 60_000L
            else -> 10_000L
        }
        // At speed 5, going backward from 20 s gives 20 000 − 30 000, which clamps to 0 and ends
        // the loop.
        val target = (player.currentPosition + (shuttleDirection.value * seekStepMs))
            .coerceIn(0L, duration)
        player.seekTo(target)
        currentPosition.value = target
        awaitShuttlePreview(player, shuttleFrames, lastFrame)
        // Stop once the start or a known end of the media is reached
        if (target <= 0L || (duration != Long.MAX_VALUE && target >= duration)) break
    }

    stopShuttle(shuttleDirection, shuttleSpeed)
}

/**
 * Shuttles playback by repeated seeks in the shuttle direction, waiting for a preview after each
 * jump, and stops the shuttle at either media end.
 */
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
