/*
 * Removes only the movie keys, and keeps series history and episode progress.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

/** Clears recent movies and movie watch progress. */
private fun MutablePreferences.clearMoviesHistory() {
    remove(PlaylistSettings.RECENT_MOVIE_IDS)
    remove(PlaylistSettings.MOVIE_PROGRESS)
}
