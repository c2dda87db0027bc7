/*
 * Rewrites one stored playlist's content counts and expiration date inside a preferences edit: the
 * encoded list is parsed, the entry with the given id is replaced by a copy, and the list is
 * re-encoded under the same key.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun updatePlaylistContentCounts(
    preferences: MutablePreferences,
    channelCount: Int?,
    movieCount: Int?,
    tvShowCount: Int?,
    expirationDate: String?,
    playlistId: String,
) {
    val storedPlaylists = PlaylistSettings.parseStoredPlaylists(
        preferences[PlaylistSettings.STORED_PLAYLISTS].orEmpty()
    ).toMutableList()
    val targetIndex = storedPlaylists.indexOfFirst { it.id == playlistId }
    if (targetIndex < 0) {
        return
    }

    val current = storedPlaylists[targetIndex]
    storedPlaylists[targetIndex] = current.copy(
        channelCount = channelCount?.coerceAtLeast(0) ?: current.channelCount,
        movieCount = movieCount?.coerceAtLeast(0) ?: current.movieCount,
        tvShowCount = tvShowCount?.coerceAtLeast(0) ?: current.tvShowCount,
        expirationDate = expirationDate?.trim()?.takeIf { it.isNotBlank() } ?: current.expirationDate,
    )
    preferences[PlaylistSettings.STORED_PLAYLISTS] = PlaylistSettings.encodeStoredPlaylists(storedPlaylists)
}
