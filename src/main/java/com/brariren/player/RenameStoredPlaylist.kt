/*
 * Renames one stored playlist, found by id, during a preferences edit, writes the list back with
 * it in the same position, and exposes the renamed copy through the ref.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun renameStoredPlaylist(
    preferences: MutablePreferences,
    updatedPlaylist: Ref.ObjectRef<StoredPlaylist?>,
    cleanName: String,
    playlistId: String
) {
    val current = PlaylistSettings.parseStoredPlaylists(preferences[PlaylistSettings.STORED_PLAYLISTS].orEmpty())
        .toMutableList()
    val index = current.indexOfFirst { it.id == playlistId }
    // An unknown id writes nothing and leaves the ref as the caller set it.
    if (index < 0) return
    updatedPlaylist.element = current[index].copy(name = cleanName)
    current[index] = updatedPlaylist.element!!
    preferences[PlaylistSettings.STORED_PLAYLISTS] = PlaylistSettings.encodeStoredPlaylists(current)
}
