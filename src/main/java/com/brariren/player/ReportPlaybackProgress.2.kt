/*
 * Every ten seconds, starting ten seconds in, marks the episode completed once or reports its
 * position and duration, until the coroutine is cancelled.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

private suspend fun reportSeriesPlaybackProgress(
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
