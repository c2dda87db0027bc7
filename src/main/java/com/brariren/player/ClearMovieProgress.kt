/*
 * Deletes the saved playback progress of one movie by its id; exceptions reach the caller.
 */
package com.brariren.player

import android.content.Context

data class ClearMovieProgress(
    private val context: Context,
    private val movieId: Int
) {
    suspend operator fun invoke(): Unit {
        PlaylistSettings.clearMovieProgress(context, movieId)
    }
}
