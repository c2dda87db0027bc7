/*
 * Stores or clears one playlist's live category list in the encoded map kept in preferences.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private class SaveLiveCategoriesForPlaylistEdit(
    private val cleanedCategories: List<String>,
    private val playlistId: String,
) : Function1<MutablePreferences, Unit> {
    override operator fun invoke(preferences: MutablePreferences) {
        val current = PlaylistSettings.parsePlaylistCategoryMap(preferences[PlaylistSettings.STORED_LIVE_CATEGORIES].orEmpty()).toMutableMap()
        // An empty list removes the playlist's entry rather than storing an empty one, and other
        // playlists' entries stay as parsed.
        if (cleanedCategories.isEmpty()) {
            current.remove(playlistId)
        } else {
            current[playlistId] = cleanedCategories
        }
        preferences[PlaylistSettings.STORED_LIVE_CATEGORIES] = PlaylistSettings.encodePlaylistCategoryMap(current)
    }
}
