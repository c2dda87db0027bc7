/*
 * Reads the saved movie resume position for the poster cards. Movie progress is kept by
 * PlaylistSettings (MOVIE_PROGRESS, keyed by stream id); this store reads it from there.
 */
package com.brariren.player

import android.content.Context

object PlaybackProgressStore {
    suspend fun getForMovie(context: Context, movie: XtreamMovie): SavedPlaybackProgress? =
        PlaylistSettings.getMovieProgress(context, movie.streamId)
}
