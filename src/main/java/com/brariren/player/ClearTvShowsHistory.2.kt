/*
 * Removes the series history keys only, and keeps movie progress, recent movies and live TV data.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

/** Clears recent TV shows, episode progress and last-episode pointers. */
private fun MutablePreferences.clearTvShowsHistory() {
    remove(PlaylistSettings.RECENT_SERIES_IDS)
    remove(PlaylistSettings.EPISODE_PROGRESS)
    remove(PlaylistSettings.SERIES_LAST_EPISODE)
}
