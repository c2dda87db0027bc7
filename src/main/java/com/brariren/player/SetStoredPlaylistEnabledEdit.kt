/*
 * Sets the enabled flag on the stored playlist with a matching id, re-encodes the playlist list,
 * and reports the updated playlist through updatedPlaylist.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun setStoredPlaylistEnabledEdit(
    preferences: MutablePreferences,
    updatedPlaylist: Ref.ObjectRef<StoredPlaylist?>,
    enabled: Boolean,
    playlistId: String
) {
    val current = PlaylistSettings.parseStoredPlaylists(preferences[PlaylistSettings.STORED_PLAYLISTS].orEmpty()).toMutableList()
    val index = current.indexOfFirst { item -> item.id == playlistId }
    // When no id matches, nothing is written and updatedPlaylist keeps whatever it held before.
    if (index >= 0) {
        val newValue = current[index].copy(enabled = enabled)
        updatedPlaylist.element = newValue
        current[index] = newValue
        preferences[PlaylistSettings.STORED_PLAYLISTS] = PlaylistSettings.encodeStoredPlaylists(current)
    }
}
