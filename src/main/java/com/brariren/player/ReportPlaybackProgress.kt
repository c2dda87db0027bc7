/*
 * Waits 10 seconds, then every 10 seconds either marks playback completed once or reports the
 * current position and duration.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun reportPlaybackProgress(
    player: ExoPlayer,
    onPlaybackCompleted: () -> Unit,
    onProgressChanged: (Long, Long) -> Unit,
    completionReported: MutableState<Boolean>
) {
    delay(10_000)
    while (true) {
        val position = player.currentPosition.coerceAtLeast(0L)
        val duration = player.duration.takeIf { it > 0L } ?: 0L
        // Playback counts as completed once 95% of the duration has been reached
        val shouldReportCompletion = duration > 0L && position >= duration * 95L / 100L
        // With a 100000 ms duration, completion fires at a position of 95000 ms or later.
        if (shouldReportCompletion && !completionReported.value) {
            completionReported.value = true
            onPlaybackCompleted()
        } else if (!completionReported.value && position >= 30_000L) {
            onProgressChanged(position, duration)
        }
        delay(10_000)
    }
}

/**
 * Every ten seconds, starting ten seconds in, marks the episode completed once or reports its
 * position and duration, until the coroutine is cancelled.
 */
internal suspend fun reportSeriesPlaybackProgress(
    player: ExoPlayer,
    onPlaybackCompleted: () -> Unit,
    onProgressChanged: (Long, Long) -> Unit,
    completionReported: MutableState<Boolean>,
) {
    delay(10_000L)
    while (true) {
        val position = player.currentPosition.coerceAtLeast(0L)
        val duration = player.duration.takeIf { it > 0L } ?: 0L
        // 95% watched counts as completed; otherwise progress is saved once past 30 seconds
        val shouldCompleteByDuration = duration > 0L && position >= duration * 95 / 100
        if (shouldCompleteByDuration && !completionReported.value) {
            completionReported.value = true
            onPlaybackCompleted()
        } else if (!completionReported.value && position >= 30_000L) {
            onProgressChanged(position, duration)
        }
        delay(10_000L)
    }
}
