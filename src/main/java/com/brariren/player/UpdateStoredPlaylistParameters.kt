/*
 * Replaces the connection details of one stored playlist, found by id, and hands the updated entry
 * back through the reference holder while re-encoding the list into preferences.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/** Updates the connection details of an existing playlist. */
internal suspend fun updateStoredPlaylistParameters(
    preferences: MutablePreferences,
    updatedPlaylist: Ref.ObjectRef<StoredPlaylist?>,
    m3uUrl: String?,
    serverUrl: String?,
    username: String?,
    password: String?,
    playlistId: String,
) {
    val storedPlaylists = PlaylistSettings.parseStoredPlaylists(
        preferences[PlaylistSettings.STORED_PLAYLISTS].orEmpty()
    ).toMutableList()
    val targetIndex = storedPlaylists.indexOfFirst { it.id == playlistId }
    if (targetIndex < 0) {
        // An unknown id leaves both preferences and the holder untouched.
        return
    }

    val existing = storedPlaylists[targetIndex]
    // Only the fields of the playlist's own type change; null or blank URLs and usernames keep the
    // old value, while an empty password is stored as given.
    updatedPlaylist.element = when (existing.type) {
        StoredPlaylistType.XTREAM -> existing.copy(
            serverUrl = serverUrl?.trim()?.takeIf { it.isNotBlank() } ?: existing.serverUrl,
            username = username?.trim()?.takeIf { it.isNotBlank() } ?: existing.username,
            password = password ?: existing.password,
        )
        StoredPlaylistType.M3U -> existing.copy(
            m3uUrl = m3uUrl?.trim()?.takeIf { it.isNotBlank() } ?: existing.m3uUrl,
        )
    }
    storedPlaylists[targetIndex] = updatedPlaylist.element!!
    preferences[PlaylistSettings.STORED_PLAYLISTS] = PlaylistSettings.encodeStoredPlaylists(storedPlaylists)
}
