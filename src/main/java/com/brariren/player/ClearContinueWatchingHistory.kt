/*
 * Removes every continue-watching key in one preferences edit, and leaves favourites, live TV
 * history and the playlist URL in place.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

/** Clears recent movies and series, watch progress and last-episode pointers. */
private fun MutablePreferences.clearContinueWatchingHistory() {
    remove(PlaylistSettings.RECENT_MOVIE_IDS)
    remove(PlaylistSettings.RECENT_SERIES_IDS)
    remove(PlaylistSettings.MOVIE_PROGRESS)
    remove(PlaylistSettings.EPISODE_PROGRESS)
    remove(PlaylistSettings.SERIES_LAST_EPISODE)
}
