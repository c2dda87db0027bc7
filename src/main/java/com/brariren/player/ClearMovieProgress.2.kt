/*
 * Deletes one movie's progress by decoding the stored map, removing the id and re-encoding it, so
 * an unknown id just re-encodes the same entries.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearMovieProgress(movieId: Int) {
    val progress = PlaylistSettings.parseMovieProgress(this[PlaylistSettings.MOVIE_PROGRESS].orEmpty())
    progress.remove(movieId)
    this[PlaylistSettings.MOVIE_PROGRESS] = PlaylistSettings.encodeMovieProgress(progress)
}
