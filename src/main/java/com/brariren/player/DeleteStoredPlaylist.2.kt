/*
 * Deletes one stored playlist by id in a single DataStore edit and returns whether it existed.
 * When an entry matches, it also clears the preferences tied to that playlist: the legacy M3U URL
 * or Xtream credentials if they belong to it, its category maps, its hidden channel details and
 * keys, and the active playlist id. The private helper at the end removes one playlist from a
 * category map.
 */
package com.brariren.player

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

/**
 * The flag is set inside the edit transform and returned after it completes, so it is true only
 * when at least one stored entry had this id.
 */
private suspend fun DataStore<Preferences>.deleteStoredPlaylist(playlistId: String): Boolean {
    var deleted = false
    edit { preferences ->
        val current = PlaylistSettings.parseStoredPlaylists(preferences[PlaylistSettings.STORED_PLAYLISTS].orEmpty())
        val deletedEntry = current.firstOrNull { it.id == playlistId }
        val updated = current.filterNot { it.id == playlistId }
        // Comparing sizes also handles duplicate ids: with three entries and one match, updated
        // has two and deleted becomes true, and every entry with the id is dropped.
        deleted = updated.size != current.size
        // When nothing matched, the edit returns here and no other preference is changed.
        if (!deleted) return@edit
        preferences[PlaylistSettings.STORED_PLAYLISTS] = PlaylistSettings.encodeStoredPlaylists(updated)
        when (deletedEntry?.type) {
            StoredPlaylistType.M3U ->
                if (preferences[PlaylistSettings.PLAYLIST_URL].orEmpty().trim() == deletedEntry.m3uUrl.trim()) {
                    preferences.remove(PlaylistSettings.PLAYLIST_URL)
                }
            StoredPlaylistType.XTREAM -> {
                // The legacy single-account credentials belong to the deleted playlist only if server and user match
                val sameLegacyAccount =
                    preferences[PlaylistSettings.XTREAM_SERVER_URL].orEmpty().trim().equals(deletedEntry.serverUrl.trim(), ignoreCase = true) &&
                        preferences[PlaylistSettings.XTREAM_USERNAME].orEmpty().trim() == deletedEntry.username.trim()
                if (sameLegacyAccount) {
                    preferences.remove(PlaylistSettings.XTREAM_SERVER_URL)
                    preferences.remove(PlaylistSettings.XTREAM_USERNAME)
                    preferences.remove(PlaylistSettings.XTREAM_PASSWORD)
                }
            }
            null -> Unit
        }

        val storedCategories = PlaylistSettings.parsePlaylistCategoryMap(preferences[PlaylistSettings.STORED_LIVE_CATEGORIES].orEmpty()).toMutableMap()
        storedCategories.remove(playlistId)
        preferences[PlaylistSettings.STORED_LIVE_CATEGORIES] = PlaylistSettings.encodePlaylistCategoryMap(storedCategories)
        val hiddenCategories = PlaylistSettings.parsePlaylistCategoryMap(preferences[PlaylistSettings.HIDDEN_LIVE_CATEGORIES].orEmpty()).toMutableMap()
        hiddenCategories.remove(playlistId)
        preferences[PlaylistSettings.HIDDEN_LIVE_CATEGORIES] = PlaylistSettings.encodePlaylistCategoryMap(hiddenCategories)
        // The helper writes a map back only when the id was in it, so maps without this playlist
        // are not rewritten.
        preferences.removePlaylistFromCategoryMap(playlistId, PlaylistSettings.STORED_LIVE_CATEGORIES)
        preferences.removePlaylistFromCategoryMap(playlistId, PlaylistSettings.HIDDEN_LIVE_CATEGORIES)
        preferences.removePlaylistFromCategoryMap(playlistId, PlaylistSettings.STORED_MOVIE_CATEGORIES)
        preferences.removePlaylistFromCategoryMap(playlistId, PlaylistSettings.HIDDEN_MOVIE_CATEGORIES)
        preferences.removePlaylistFromCategoryMap(playlistId, PlaylistSettings.STORED_TV_SHOW_CATEGORIES)
        preferences.removePlaylistFromCategoryMap(playlistId, PlaylistSettings.HIDDEN_TV_SHOW_CATEGORIES)

        val allHiddenChannelDetails = PlaylistSettings.parseHiddenLiveChannelDetails(preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS].orEmpty())
        // The channel keys are collected before the details are filtered, because they are needed
        // afterwards to prune the flat hidden-key list.
        val deletedPlaylistHiddenKeys = allHiddenChannelDetails.filter { it.playlistId == playlistId }.map { it.channelKey }.toSet()
        preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS] =
            PlaylistSettings.encodeHiddenLiveChannelDetails(allHiddenChannelDetails.filter { it.playlistId != playlistId })
        // The flat key list is rewritten only when the deleted playlist had hidden channels.
        if (deletedPlaylistHiddenKeys.isNotEmpty()) {
            preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS] = PlaylistSettings
                .encodeStringList(PlaylistSettings.parseStringList(preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS].orEmpty()).filterNot { it in deletedPlaylistHiddenKeys })
        }

        // Clearing the active id stops it from pointing at a playlist that no longer exists.
        if (preferences[PlaylistSettings.ACTIVE_PLAYLIST_ID] == playlistId) {
            preferences.remove(PlaylistSettings.ACTIVE_PLAYLIST_ID)
        }
    }
    return deleted
}

private fun MutablePreferences.removePlaylistFromCategoryMap(playlistId: String, key: Preferences.Key<String>) {
    val map = PlaylistSettings.parsePlaylistCategoryMap(this[key].orEmpty()).toMutableMap()
    if (map.remove(playlistId) != null) {
        this[key] = PlaylistSettings.encodePlaylistCategoryMap(map)
    }
}
