/*
 * Sets or clears one playlist's category list in a playlist-to-categories map stored as a string
 * under the key the caller gives.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

private suspend fun saveCategoriesForPlaylist(
    preferences: MutablePreferences,
    preferenceKey: Preferences.Key<String>,
    cleanedCategories: List<String>,
    playlistId: String
) {
    val current = PlaylistSettings.parsePlaylistCategoryMap(preferences[preferenceKey].orEmpty())
        .toMutableMap()
    // An empty list removes the playlist's entry rather than storing an empty one.
    if (cleanedCategories.isEmpty()) {
        current.remove(playlistId)
    } else {
        current[playlistId] = cleanedCategories
    }
    preferences[preferenceKey] = PlaylistSettings.encodePlaylistCategoryMap(current)
}
