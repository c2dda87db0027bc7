/*
 * Counts rendered video frames in a counter shared by a composable and a suspend call. The caller
 * reads the counter, moves the player, then passes that old value to awaitShuttlePreview, which
 * polls until the count changes and the player is ready.
 */
package com.brariren.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Increments on every presented frame so the shuttle knows when a fresh frame
 * has actually landed on screen.
 */
@Composable
fun rememberShuttleFrames(player: ExoPlayer): AtomicLong {
    val frames = remember(player) { AtomicLong() }
    DisposableEffect(player) {
        val listener = VideoFrameMetadataListener { _, _, _, _ -> frames.incrementAndGet() }
        player.setVideoFrameMetadataListener(listener)
        // Runs when the player changes or the composable leaves, detaching the listener from the
        // old player.
        onDispose { player.clearVideoFrameMetadataListener(listener) }
    }
    return frames
}

/**
 * Waits, for at most three seconds, until a frame newer than [previous] has
 * been rendered and playback is ready again, then pauses briefly so the
 * preview can settle.
 */
suspend fun awaitShuttlePreview(
    player: ExoPlayer,
    frames: AtomicLong,
    previous: Long
) {
    // On timeout the wait simply ends without an error, and the settle delay still runs.
    withTimeoutOrNull(3_000L) {
        while (frames.get() == previous || player.playbackState != Player.STATE_READY) delay(50)
    }
    delay(400)
}
