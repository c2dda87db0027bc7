/*
 * Drops one key, so the next read finds no playlist URL stored.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

/** Clears saved playlist URL only; favourites and history are kept. */
private fun MutablePreferences.clearPlaylistUrl() {
    remove(PlaylistSettings.PLAYLIST_URL)
}
