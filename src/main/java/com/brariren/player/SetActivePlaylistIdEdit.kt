/*
 * Sets or clears which playlist is active within a preferences edit.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private class SetActivePlaylistIdEdit(
    private val playlistId: String,
) : Function1<MutablePreferences, Unit> {
    override operator fun invoke(preferences: MutablePreferences) {
        // A blank or whitespace-only id deletes the key rather than storing it.
        if (playlistId.isBlank()) {
            preferences.remove(PlaylistSettings.ACTIVE_PLAYLIST_ID)
        } else {
            preferences[PlaylistSettings.ACTIVE_PLAYLIST_ID] = playlistId
        }
    }
}
