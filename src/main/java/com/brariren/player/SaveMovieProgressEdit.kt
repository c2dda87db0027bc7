/*
 * Saves one movie's playback position and duration in the encoded progress map inside a
 * preferences edit.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private class SaveMovieProgressEdit(
    private val movieId: Int,
    private val positionMs: Long,
    private val durationMs: Long,
) : Function1<MutablePreferences, Unit> {
    override operator fun invoke(preferences: MutablePreferences) {
        val progress = PlaylistSettings.parseMovieProgress(preferences[PlaylistSettings.MOVIE_PROGRESS].orEmpty())
        // Values below zero are clamped to zero, and any earlier entry for this movie id is
        // replaced.
        progress[movieId] = SavedPlaybackProgress(
            positionMs = positionMs.coerceAtLeast(0),
            durationMs = durationMs.coerceAtLeast(0),
        )
        preferences[PlaylistSettings.MOVIE_PROGRESS] = PlaylistSettings.encodeMovieProgress(progress)
    }
}
