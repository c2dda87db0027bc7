/*
 * Removes a movie id from the stored recent-movie list during a preferences edit, and hands the
 * shortened list back through the ref.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun removeRecentMovieId(
    preferences: MutablePreferences,
    updated: Ref.ObjectRef<List<Int>>,
    movieId: Int
) {
    // Every match goes, the others keep their order, and no cap applies.
    updated.element = PlaylistSettings.parseRecentIds(preferences[PlaylistSettings.RECENT_MOVIE_IDS].orEmpty())
        .filterNot { it == movieId }
    preferences[PlaylistSettings.RECENT_MOVIE_IDS] = PlaylistSettings.encodeRecentIds(updated.element)
}
