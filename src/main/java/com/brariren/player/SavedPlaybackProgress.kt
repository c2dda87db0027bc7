/*
 * Holds a saved playback position and duration in milliseconds, both zero by default.
 */
package com.brariren.player

data class SavedPlaybackProgress(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAtEpochMs: Long = 0L
) {
    // Watched share for progress bars: 0 without a duration, clamped to 0..1.
    val fraction: Float
        get() = if (durationMs <= 0L) 0f else (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
}
