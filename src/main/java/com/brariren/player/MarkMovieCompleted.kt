/*
 * Clears a movie's saved playback progress and removes it from the recent-movie list, passing the
 * new list back through updatedMovieIds.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun MutablePreferences.markMovieCompleted(
    movieId: Int,
    updatedMovieIds: Ref.ObjectRef<List<Int>>
) {
    val movieProgress = PlaylistSettings.parseMovieProgress(get(PlaylistSettings.MOVIE_PROGRESS).orEmpty())
    // An id with no saved progress leaves the map unchanged, but it is still written back.
    movieProgress.remove(movieId)
    updatedMovieIds.element = PlaylistSettings.parseRecentIds(
        get(PlaylistSettings.RECENT_MOVIE_IDS).orEmpty()
    ).filterNot { it == movieId }
    set(PlaylistSettings.MOVIE_PROGRESS, PlaylistSettings.encodeMovieProgress(movieProgress))
    set(
        PlaylistSettings.RECENT_MOVIE_IDS,
        PlaylistSettings.encodeRecentIds(updatedMovieIds.element)
    )
}
