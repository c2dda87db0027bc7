/*
 * Persists live-channel lists in the app's playlist DataStore: favourite keys, hidden keys, and
 * hidden-channel details. Key lists are stored as one string joined with "|||" and read back
 * through parseStringList. Hidden-channel details use their own key and an encode/parse pair.
 * Every mutator reads, rebuilds and writes inside a single DataStore edit transaction, sets a
 * local variable within the lambda, and returns that list after the edit completes. The hidden-key
 * list and the hidden-detail list are independent, so writing one never changes the other.
 */
package com.brariren.player

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

object PlaylistSettings {
    private val HIDDEN_LIVE_CHANNEL_KEYS = stringPreferencesKey("hidden_live_channel_keys")

    /**
     * Holds full hidden-channel records, separate from the bare keys in HIDDEN_LIVE_CHANNEL_KEYS.
     */
    private val HIDDEN_LIVE_CHANNEL_DETAILS = stringPreferencesKey("hidden_live_channel_details_v1")

    suspend fun addFavouriteLiveChannelKey(context: Context, channelKey: String): List<String> {
        var updatedKeys = emptyList<String>()

        context.playlistDataStore.edit { preferences ->
            val current = parseStringList(preferences[FAVOURITE_LIVE_CHANNEL_KEYS] ?: "")

            // Appending and then calling distinct keeps each key's first occurrence, so re-adding
            // a key that is already present leaves the order unchanged. Blank entries are dropped.
            val updated = (current + channelKey)
                .filter { it.isNotBlank() }
                .distinct()

            updatedKeys = updated

            preferences[FAVOURITE_LIVE_CHANNEL_KEYS] = updated.joinToString("|||")
        }

        return updatedKeys
    }

    suspend fun removeFavouriteLiveChannelKey(context: Context, channelKey: String): List<String> {
        var updatedKeys = emptyList<String>()

        context.playlistDataStore.edit { preferences ->
            val updated = parseStringList(preferences[FAVOURITE_LIVE_CHANNEL_KEYS] ?: "")
                .filterNot { it == channelKey }

            updatedKeys = updated

            preferences[FAVOURITE_LIVE_CHANNEL_KEYS] = updated.joinToString("|||")
        }

        return updatedKeys
    }

    suspend fun getHiddenLiveChannelKeys(context: Context): List<String> {
        // Takes a one-time snapshot of the current preferences with first(). A missing preference
        // is parsed as an empty string.
        val preferences = context.playlistDataStore.data.first()
        return parseStringList(preferences[HIDDEN_LIVE_CHANNEL_KEYS] ?: "")
    }

    suspend fun hideLiveChannelKey(context: Context, channelKey: String): List<String> {
        var updatedKeys = emptyList<String>()

        context.playlistDataStore.edit { preferences ->
            val updated = (
                    parseStringList(preferences[HIDDEN_LIVE_CHANNEL_KEYS] ?: "")
                            + channelKey
                    )
                .filter { it.isNotBlank() }
                .distinct()

            updatedKeys = updated

            preferences[HIDDEN_LIVE_CHANNEL_KEYS] = updated.joinToString("|||")
        }

        return updatedKeys
    }

    suspend fun getHiddenLiveChannels(context: Context): List<StoredHiddenLiveChannel> {
        val preferences = context.playlistDataStore.data.first()
        return parseHiddenLiveChannelDetails(preferences[HIDDEN_LIVE_CHANNEL_DETAILS] ?: "")
    }

    suspend fun saveHiddenLiveChannelDetails(
        context: Context,
        playlistId: String,
        channelKey: String,
        channelName: String,
        groupName: String?
    ): List<StoredHiddenLiveChannel> {
        // When the playlist, key or name is blank, nothing is written and the currently stored
        // details are returned.
        if (playlistId.isBlank() || channelKey.isBlank() || channelName.isBlank()) {
            return getHiddenLiveChannels(context)
        }

        var updated = emptyList<StoredHiddenLiveChannel>()

        context.playlistDataStore.edit { preferences ->
            val current = parseHiddenLiveChannelDetails(preferences[HIDDEN_LIVE_CHANNEL_DETAILS] ?: "")

            // An entry is identified by the playlistId and channelKey pair. A matching entry is
            // replaced, so its hiddenAtMs resets to now. The list is then re-sorted by lowercased
            // name, for example "bbc" before "CNN".
            updated = (
                    current.filterNot {
                        it.playlistId == playlistId && it.channelKey == channelKey
                    } + StoredHiddenLiveChannel(
                        playlistId = playlistId,
                        channelKey = channelKey,
                        channelName = channelName,
                        groupName = groupName,
                        hiddenAtMs = System.currentTimeMillis()
                    )
                    )
                .sortedBy { it.channelName.lowercase() }

            preferences[HIDDEN_LIVE_CHANNEL_DETAILS] =
                encodeHiddenLiveChannelDetails(updated)
        }

        return updated
    }

    suspend fun syncHiddenLiveChannelsForPlaylist(
        context: Context,
        playlistId: String,
        channels: List<StoredHiddenLiveChannel>
    ): List<StoredHiddenLiveChannel> {
        // A blank playlistId skips the write and returns the stored details unchanged.
        if (playlistId.isBlank()) {
            return getHiddenLiveChannels(context)
        }

        var updated = emptyList<StoredHiddenLiveChannel>()

        context.playlistDataStore.edit { preferences ->
            val existing = parseHiddenLiveChannelDetails(preferences[HIDDEN_LIVE_CHANNEL_DETAILS] ?: "")

            val now = System.currentTimeMillis()

            // Only incoming entries for this playlist that have both a key and a name are kept.
            // Duplicates by channelKey keep the first entry. A hiddenAtMs of zero or less is
            // replaced with the current time.
            val incomingForPlaylist = channels
                .filter { it.playlistId == playlistId && it.channelKey.isNotBlank() && it.channelName.isNotBlank() }
                .distinctBy { it.channelKey }
                .map {
                    StoredHiddenLiveChannel(
                        playlistId = playlistId,
                        channelKey = it.channelKey,
                        channelName = it.channelName,
                        groupName = it.groupName,
                        hiddenAtMs = if (it.hiddenAtMs > 0) it.hiddenAtMs else now
                    )
                }

            // Replaces this playlist's whole set. For example, existing [A in p1, B in p2] synced
            // for p1 with [C in p1, D in p3] yields [B, C]. An empty channels list clears all of
            // p1's entries.
            updated = (
                    existing.filter { it.playlistId != playlistId } + incomingForPlaylist
                    ).sortedBy { it.channelName.lowercase() }

            preferences[HIDDEN_LIVE_CHANNEL_DETAILS] =
                encodeHiddenLiveChannelDetails(updated)
        }

        return updated
    }
}
