/*
 * Persists playlist settings in a Preferences DataStore reached through context.playlistDataStore:
 * the playlist URL, Xtream server fields, per-playlist content counts and expiration, and lists of
 * live-channel keys. The class keeps no state of its own; the companion's keys name every stored
 * value, and each method receives the Context per call. Reads take one snapshot with data.first(),
 * while list updates read, change and write inside one edit block, so the read and write land in
 * one transaction. Absent values come back as empty strings or lists, not null.
 */
package com.brariren.player

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

class PlaylistSettings {
    companion object {
        /**
         * Fixed keys shared across playlists; only the counts and expiration below are keyed per
         * playlist id.
         */
        val PLAYLIST_URL: Preferences.Key<String> = PreferencesKeys.stringKey("playlist_url")
        val XTREAM_SERVER_URL: Preferences.Key<String> = PreferencesKeys.stringKey("xtream_server_url")
        val XTREAM_USERNAME: Preferences.Key<String> = PreferencesKeys.stringKey("xtream_username")
        val XTREAM_PASSWORD: Preferences.Key<String> = PreferencesKeys.stringKey("xtream_password")
        val RECENT_LIVE_CHANNEL_KEYS: Preferences.Key<String> = PreferencesKeys.stringKey("recent_live_channel_keys")
        val FAVOURITE_LIVE_CHANNEL_KEYS: Preferences.Key<String> = PreferencesKeys.stringKey("favourite_live_channel_keys")
        val LAST_LIVE_CHANNEL_KEY: Preferences.Key<String> = PreferencesKeys.stringKey("last_live_channel_key")

        /**
         * Uri.encode percent-escapes characters in the id, such as spaces or slashes, before it is
         * embedded; e.g. id "my list" gives the key "playlist.my%20list.channel_count".
         */
        private fun playlistChannelCountKey(playlistId: String): Preferences.Key<Int> {
            return PreferencesKeys.intKey("playlist.${Uri.encode(playlistId)}.channel_count")
        }

        private fun playlistMovieCountKey(playlistId: String): Preferences.Key<Int> {
            return PreferencesKeys.intKey("playlist.${Uri.encode(playlistId)}.movie_count")
        }

        private fun playlistTvShowCountKey(playlistId: String): Preferences.Key<Int> {
            return PreferencesKeys.intKey("playlist.${Uri.encode(playlistId)}.tv_show_count")
        }

        private fun playlistExpirationKey(playlistId: String): Preferences.Key<String> {
            return PreferencesKeys.stringKey("playlist.${Uri.encode(playlistId)}.expiration")
        }
    }

    /**
     * Updates cached content count and expiration metadata for a playlist.
     */
    suspend fun updatePlaylistContentCounts(
        context: Context,
        playlistId: String,
        channelCount: Int? = null,
        movieCount: Int? = null,
        tvShowCount: Int? = null,
        expirationDate: String? = null
    ) {
        // A blank id returns before any write, so no key is ever built from an empty id.
        if (playlistId.isBlank()) return

        // Each null argument leaves its stored value untouched, so callers can update one field
        // alone.
        context.playlistDataStore.edit { preferences ->
            if (channelCount != null) {
                // Negative counts are stored as zero, e.g. -3 is saved as 0.
                preferences[playlistChannelCountKey(playlistId)] = channelCount.coerceAtLeast(0)
            }
            if (movieCount != null) {
                preferences[playlistMovieCountKey(playlistId)] = movieCount.coerceAtLeast(0)
            }
            if (tvShowCount != null) {
                preferences[playlistTvShowCountKey(playlistId)] = tvShowCount.coerceAtLeast(0)
            }
            if (expirationDate != null) {
                // Surrounding whitespace is trimmed before the expiration is stored.
                preferences[playlistExpirationKey(playlistId)] = expirationDate.trim()
            }
        }
    }

    suspend fun savePlaylistUrl(context: Context, url: String) {
        context.playlistDataStore.edit { preferences ->
            preferences[PLAYLIST_URL] = url
        }
    }

    suspend fun getPlaylistUrl(context: Context): String {
        // A missing URL yields "" rather than null.
        return context.playlistDataStore.data.first()[PLAYLIST_URL] ?: ""
    }

    suspend fun clearPlaylistUrl(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.remove(PLAYLIST_URL)
        }
    }

    suspend fun saveXtreamCredentials(
        context: Context,
        serverUrl: String,
        username: String,
        password: String
    ) {
        // All three fields are written in one edit, so a reader never sees new and old credentials
        // mixed.
        context.playlistDataStore.edit { preferences ->
            preferences[XTREAM_SERVER_URL] = serverUrl
            preferences[XTREAM_USERNAME] = username
            preferences[XTREAM_PASSWORD] = password
        }
    }

    suspend fun getXtreamCredentials(context: Context): StoredXtreamCredentials {
        // One snapshot feeds all three fields, and any missing one becomes "".
        val values = context.playlistDataStore.data.first()
        return StoredXtreamCredentials(
            values[XTREAM_SERVER_URL].orEmpty(),
            values[XTREAM_USERNAME].orEmpty(),
            values[XTREAM_PASSWORD].orEmpty()
        )
    }

    suspend fun clearXtreamCredentials(context: Context) {
        context.playlistDataStore.edit { preferences ->
            preferences.remove(XTREAM_SERVER_URL)
            preferences.remove(XTREAM_USERNAME)
            preferences.remove(XTREAM_PASSWORD)
        }
    }

    suspend fun getRecentLiveChannelKeys(context: Context): List<String> {
        // The result is capped at 15 entries even if more are stored.
        return parseStringList(context.playlistDataStore.data.first()[RECENT_LIVE_CHANNEL_KEYS].orEmpty())
            .take(15)
    }

    suspend fun recordRecentLiveChannelKey(context: Context, channelKey: String): List<String> {
        // A blank key writes nothing and returns the current list.
        if (channelKey.isBlank()) return getRecentLiveChannelKeys(context)
        var updated = emptyList<String>()
        // updated is set inside the edit block and returned only after the edit completes.
        context.playlistDataStore.edit { preferences ->
            val current = parseStringList(preferences[RECENT_LIVE_CHANNEL_KEYS].orEmpty())
            // The key moves to the front and any earlier copy is dropped. For example, current [B,
            // A, C] with key A gives [A, B, C]; a new key added to 15 entries drops the last one.
            updated = (listOf(channelKey) + current.filterNot { it == channelKey }).take(15)
            // The list is stored joined by newlines.
            preferences[RECENT_LIVE_CHANNEL_KEYS] = updated.joinToString(separator = "\n")
        }
        return updated
    }

    suspend fun removeRecentLiveChannelKeys(context: Context, channelKeys: Set<String>): List<String> {
        // An empty set skips the write and returns the current list.
        if (channelKeys.isEmpty()) return getRecentLiveChannelKeys(context)
        var updated = emptyList<String>()
        context.playlistDataStore.edit { preferences ->
            val current = parseStringList(preferences[RECENT_LIVE_CHANNEL_KEYS].orEmpty())
            // Remaining keys keep their order.
            updated = current.filterNot { it in channelKeys }.take(15)
            preferences[RECENT_LIVE_CHANNEL_KEYS] = updated.joinToString(separator = "\n")
        }
        return updated
    }

    suspend fun getLastLiveChannelKey(context: Context): String {
        // Returns "" when no last channel key is stored.
        return context.playlistDataStore.data.first()[LAST_LIVE_CHANNEL_KEY].orEmpty()
    }

    suspend fun getFavouriteLiveChannelKeys(context: Context): List<String> {
        // Unlike the recent list, this result is not capped at 15.
        return parseStringList(context.playlistDataStore.data.first()[FAVOURITE_LIVE_CHANNEL_KEYS].orEmpty())
    }

}
