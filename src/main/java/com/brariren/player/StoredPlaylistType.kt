/*
 * Closed set of the two source formats a StoredPlaylist can have.
 */
package com.brariren.player

enum class StoredPlaylistType {
    M3U,
    XTREAM
}
