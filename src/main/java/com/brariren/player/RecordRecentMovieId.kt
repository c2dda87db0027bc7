/*
 * Puts a movie id first in the recent-movie list, writes the list back, and returns it through
 * updatedRecentMovieIds.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun MutablePreferences.recordRecentMovieId(
    movieId: Int,
    updatedRecentMovieIds: Ref.ObjectRef<List<Int>>
) {
    // Duplicates are removed first, then the list is capped at 10, which drops the oldest ids.
    updatedRecentMovieIds.element = (
        listOf(movieId) + PlaylistSettings.parseRecentIds(
            get(PlaylistSettings.RECENT_MOVIE_IDS).orEmpty()
        ).filterNot { it == movieId }
    ).take(Constants.RECENTLY_WATCHED_UI_COUNT)
    set(
        PlaylistSettings.RECENT_MOVIE_IDS,
        PlaylistSettings.encodeRecentIds(updatedRecentMovieIds.element)
    )
}
