/*
 * Makes one Xtream playlist the only saved playlist and the active one. It either updates a
 * matching stored Xtream entry or renames the caller's draft, and reports every other stored id
 * through stalePlaylistIds. It then prunes the per-playlist category maps and the hidden-channel
 * records down to that playlist. activePlaylist is read and replaced, while stalePlaylistIds is
 * only written.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlin.jvm.internal.Ref

// Keeps only the active playlist's entry in a per-playlist category map.
private fun MutablePreferences.retainOnlyActivePlaylist(
    activePlaylist: Ref.ObjectRef<StoredPlaylist>,
    key: Preferences.Key<String>
) {
    // If the active playlist has no categories, an empty encoded map is written instead of
    // removing the key, so other playlists' entries are dropped either way.
    val categories = PlaylistSettings.parsePlaylistCategoryMap(get(key).orEmpty())
        .get(activePlaylist.element.id)
        .orEmpty()
    set(
        key,
        if (categories.isEmpty()) PlaylistSettings.encodePlaylistCategoryMap(emptyMap()) else PlaylistSettings.encodePlaylistCategoryMap(mapOf(activePlaylist.element.id to categories))
    )
}

internal suspend fun MutablePreferences.installAgentXtreamPlaylist(
    playlistName: String,
    activePlaylist: Ref.ObjectRef<StoredPlaylist>,
    cleanServer: String,
    cleanUser: String,
    cleanPassword: String,
    stalePlaylistIds: Ref.ObjectRef<Set<String>>
) {
    val currentPlaylists = PlaylistSettings.parseStoredPlaylists(get(PlaylistSettings.STORED_PLAYLISTS).orEmpty())
    val selectedPlaylistId = get(PlaylistSettings.ACTIVE_PLAYLIST_ID).orEmpty().trim()
    // Matches in this order: the selected id if it is Xtream, then an Xtream entry with the same
    // trimmed server and username (ignoring case), then the only Xtream entry; two or more
    // unmatched Xtream entries give null.
    val existingPlaylist = currentPlaylists.firstOrNull { playlist ->
        playlist.id == selectedPlaylistId && playlist.type == StoredPlaylistType.XTREAM
    }
        ?: currentPlaylists.firstOrNull { playlist ->
            playlist.type == StoredPlaylistType.XTREAM &&
                playlist.serverUrl.trim().equals(cleanServer, ignoreCase = true) &&
                playlist.username.trim().equals(cleanUser, ignoreCase = true)
        }
        ?: currentPlaylists.singleOrNull { it.type == StoredPlaylistType.XTREAM }
    // A blank requested name falls back to the matched entry's trimmed name, then to the fixed
    // default.
    val cleanName = playlistName.ifBlank {
        existingPlaylist?.name?.trim().takeIf { !it.isNullOrBlank() } ?: "Xtream Playlist"
    }
    // A match keeps its id but takes the new credentials and is forced to vodOnly; the draft keeps
    // its own id.
    activePlaylist.element = if (existingPlaylist != null) {
        existingPlaylist.copy(
            name = cleanName,
            serverUrl = cleanServer,
            username = cleanUser,
            password = cleanPassword,
            vodOnly = true
        )
    } else {
        activePlaylist.element.copy(name = cleanName)
    }
    // This runs after the replacement, so the matched id is excluded: stored ids a and b, with b
    // matched, gives {a}.
    stalePlaylistIds.element = currentPlaylists
        .map { it.id }
        .filter { it != activePlaylist.element.id }
        .toSet()
    remove(PlaylistSettings.PLAYLIST_URL)
    set(
        PlaylistSettings.STORED_PLAYLISTS,
        PlaylistSettings.encodeStoredPlaylists(listOf(activePlaylist.element))
    )
    set(PlaylistSettings.ACTIVE_PLAYLIST_ID, activePlaylist.element.id)
    retainOnlyActivePlaylist(activePlaylist, PlaylistSettings.STORED_LIVE_CATEGORIES)
    retainOnlyActivePlaylist(activePlaylist, PlaylistSettings.HIDDEN_LIVE_CATEGORIES)
    retainOnlyActivePlaylist(activePlaylist, PlaylistSettings.STORED_MOVIE_CATEGORIES)
    retainOnlyActivePlaylist(activePlaylist, PlaylistSettings.HIDDEN_MOVIE_CATEGORIES)
    retainOnlyActivePlaylist(activePlaylist, PlaylistSettings.STORED_TV_SHOW_CATEGORIES)
    retainOnlyActivePlaylist(activePlaylist, PlaylistSettings.HIDDEN_TV_SHOW_CATEGORIES)
    val currentHiddenLiveChannels = PlaylistSettings.parseHiddenLiveChannelDetails(
        get(PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS).orEmpty()
    )
    val retainedHiddenLiveChannels = currentHiddenLiveChannels.filter { hidden ->
        hidden.playlistId == activePlaylist.element.id
    }
    val retainedHiddenKeys = retainedHiddenLiveChannels.map { it.channelKey }.toSet()
    // Keeps only the keys hidden solely under other playlists: if active A hides k1 and B hides k1
    // and k2, the result is {k2}.
    val discardedHiddenKeys = currentHiddenLiveChannels
        .filter { it.playlistId != activePlaylist.element.id }
        .map { it.channelKey }
        .toSet() - retainedHiddenKeys
    set(
        PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS,
        PlaylistSettings.encodeHiddenLiveChannelDetails(retainedHiddenLiveChannels)
    )
    // The flat key list is rewritten only when something was discarded, and it keeps the order of
    // its remaining keys.
    if (discardedHiddenKeys.isNotEmpty()) {
        val legacyHiddenChannels = PlaylistSettings.parseStringList(
            get(PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS).orEmpty()
        )
        set(
            PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS,
            PlaylistSettings.encodeStringList(legacyHiddenChannels.filterNot { it in discardedHiddenKeys })
        )
    }
}
