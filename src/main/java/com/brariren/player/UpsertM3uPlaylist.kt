/*
 * Saves an M3U playlist by updating the entry whose trimmed URL matches case-insensitively, or by
 * appending the caller's prepared entry otherwise, and can then mark it as active.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun upsertM3uPlaylist(
    preferences: MutablePreferences,
    savedPlaylist: Ref.ObjectRef<StoredPlaylist?>,
    cleanName: String,
    cleanUrl: String,
    makeActive: Boolean,
) {
    val storedPlaylists = PlaylistSettings.parseStoredPlaylists(
        preferences[PlaylistSettings.STORED_PLAYLISTS].orEmpty()
    ).toMutableList()
    val existingIndex = storedPlaylists.indexOfFirst {
        it.type == StoredPlaylistType.M3U && it.m3uUrl.trim().equals(cleanUrl, ignoreCase = true)
    }

    if (existingIndex >= 0) {
        val existing = storedPlaylists[existingIndex]
        savedPlaylist.element = existing.copy(
            name = cleanName,
            m3uUrl = cleanUrl,
        )
        storedPlaylists[existingIndex] = savedPlaylist.element!!
    } else {
        // With no match, savedPlaylist must already hold the new entry, since it is appended as is
        // and read with !!.
        storedPlaylists += savedPlaylist.element!!
    }

    preferences[PlaylistSettings.STORED_PLAYLISTS] = PlaylistSettings.encodeStoredPlaylists(storedPlaylists)
    // The active id is written after the list, so it names an entry present in the list just
    // stored.
    if (makeActive) {
        preferences[PlaylistSettings.ACTIVE_PLAYLIST_ID] = savedPlaylist.element!!.id
    }
}
