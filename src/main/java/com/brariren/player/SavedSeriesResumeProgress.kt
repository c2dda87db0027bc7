/*
 * Holds a series resume point: series, season and episode, plus position and duration in
 * milliseconds.
 */
package com.brariren.player

data class SavedSeriesResumeProgress(
    val seriesId: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L
)
