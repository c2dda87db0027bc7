/*
 * Immutable saved-playlist record; every field after type has a default, so only id, name and type
 * are required, and copy() changes single fields.
 */
package com.brariren.player

data class StoredPlaylist(
    val id: String,
    val name: String,
    val type: StoredPlaylistType,
    val m3uUrl: String = "",
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = true,
    // Cached channel count for this playlist; 0 when unknown.
    val channelCount: Int = 0,
    val movieCount: Int = 0,
    val tvShowCount: Int = 0,
    // Raw expiration value; empty string when unknown.
    val expirationDate: String = "",
    // Set on the agent-installed playlist.
    val vodOnly: Boolean = false
)
