/*
 * Saves an Xtream playlist by matching an existing entry on server URL and username, with stored
 * values trimmed and compared case-insensitively. A match is overwritten with the new name,
 * credentials and expiry; otherwise the caller's prepared entry is appended, and it can be made
 * active.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun upsertXtreamPlaylist(
    preferences: MutablePreferences,
    savedPlaylist: Ref.ObjectRef<StoredPlaylist?>,
    cleanName: String,
    cleanServer: String,
    cleanUsername: String,
    password: String,
    expirationDate: String,
    makeActive: Boolean,
) {
    val storedPlaylists = PlaylistSettings.parseStoredPlaylists(
        preferences[PlaylistSettings.STORED_PLAYLISTS].orEmpty()
    ).toMutableList()
    val existingIndex = storedPlaylists.indexOfFirst {
        it.type == StoredPlaylistType.XTREAM &&
            it.serverUrl.trim().equals(cleanServer, ignoreCase = true) &&
            it.username.trim().equals(cleanUsername, ignoreCase = true)
    }

    if (existingIndex >= 0) {
        val existing = storedPlaylists[existingIndex]
        savedPlaylist.element = existing.copy(
            name = cleanName,
            serverUrl = cleanServer,
            username = cleanUsername,
            password = password,
            expirationDate = expirationDate.trim().takeIf { it.isNotBlank() } ?: existing.expirationDate,
        )
        storedPlaylists[existingIndex] = savedPlaylist.element!!
    } else {
        // With no match, savedPlaylist must already be set by the caller, since it is appended as
        // is.
        storedPlaylists += savedPlaylist.element!!
    }

    preferences[PlaylistSettings.STORED_PLAYLISTS] = PlaylistSettings.encodeStoredPlaylists(storedPlaylists)
    // The active playlist id changes only when makeActive is true.
    if (makeActive) {
        preferences[PlaylistSettings.ACTIVE_PLAYLIST_ID] = savedPlaylist.element!!.id
    }
}
