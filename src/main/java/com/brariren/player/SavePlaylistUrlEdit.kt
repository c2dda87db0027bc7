/*
 * Stores the playlist address in preferences without surrounding whitespace, replacing any earlier
 * value.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

private class SavePlaylistUrlEdit(
    private val url: String,
) : Function1<MutablePreferences, Unit> {
    override operator fun invoke(preferences: MutablePreferences) {
        preferences[PlaylistSettings.PLAYLIST_URL] = url.trim()
    }
}
