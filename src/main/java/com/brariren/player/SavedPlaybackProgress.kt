/*
 * Holds a saved playback position and duration in milliseconds, both zero by default.
 */
package com.brariren.player

internal data class SavedPlaybackProgress(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L
)
