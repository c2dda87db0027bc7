/*
 * Saves a movie's playback position and duration, then bumps a shared revision counter so Compose
 * code reading that state picks up the new progress.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveMovieProgress(
    context: Context,
    movieId: Int,
    positionMs: Long,
    durationMs: Long,
    movieProgressRevision: MutableState<Int>
) {
    PlaylistSettings.saveMovieProgress(
        context = context,
        movieId = movieId,
        positionMs = positionMs,
        durationMs = durationMs
    )
    // The increment runs only after the suspending save returns, so readers never see a new
    // revision before the progress is stored.
    movieProgressRevision.value += 1
}
