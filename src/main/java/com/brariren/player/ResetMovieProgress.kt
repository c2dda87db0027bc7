/*
 * Clears only the stored progress for one movie and bumps the revision counter, leaving the recent
 * list and ContinueWatchingStore untouched.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun resetMovieProgress(
    context: Context,
    movieId: Int,
    movieProgressRevision: MutableState<Int>
) {
    PlaylistSettings.clearMovieProgress(
        context = context,
        movieId = movieId
    )
    movieProgressRevision.value += 1
}
