/*
 * Fully forgets a movie by its streamId: its progress is cleared, it is removed from the recent
 * list and ContinueWatchingStore, and the revision counter is bumped.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun forgetMovieProgress(
    context: Context,
    movie: XtreamMovie,
    recentMovieIds: MutableState<List<Int>>,
    movieProgressRevision: MutableState<Int>
) {
    PlaylistSettings.clearMovieProgress(
        context = context,
        movieId = movie.streamId
    )
    // The recent-list state is replaced with the list PlaylistSettings returns, so the in-memory
    // list matches what was stored.
    recentMovieIds.value = PlaylistSettings.removeRecentMovieId(
        context = context,
        movieId = movie.streamId
    )
    ContinueWatchingStore.removeMovie(context, movie.streamId)
    movieProgressRevision.value += 1
}
