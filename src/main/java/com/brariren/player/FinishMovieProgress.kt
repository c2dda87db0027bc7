/*
 * Ends a movie's playback record in one of two ways, then always drops it from
 * ContinueWatchingStore and bumps the shared revision counter.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun finishMovieProgress(
    context: Context,
    movieId: Int,
    selectedMovieFromRestrictedCategory: MutableState<Boolean>,
    recentMovieIds: MutableState<List<Int>>,
    movieProgressRevision: MutableState<Int>
) {
    // Restricted-category movies leave no trace: their progress is cleared and they are removed
    // from the recent list instead of being marked completed.
    if (selectedMovieFromRestrictedCategory.value) {
        PlaylistSettings.clearMovieProgress(context, movieId)
        recentMovieIds.value = PlaylistSettings.removeRecentMovieId(context, movieId)
    } else {
        recentMovieIds.value = PlaylistSettings.markMovieCompleted(context, movieId)
    }
    ContinueWatchingStore.removeMovie(context, movieId)
    movieProgressRevision.value += 1
}
