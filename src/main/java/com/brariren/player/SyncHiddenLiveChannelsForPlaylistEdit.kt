/*
 * Rebuilds the saved hidden-live-channel details for one playlist. Entries from other playlists
 * are kept, and this playlist's entries are replaced by the given channels that belong to it and
 * whose key is in the hidden-key set.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun syncHiddenLiveChannelsForPlaylistEdit(
    preferences: MutablePreferences,
    channels: List<StoredHiddenLiveChannel>,
    updated: Ref.ObjectRef<List<StoredHiddenLiveChannel>>,
    playlistId: String
) {
    val hiddenKeys = PlaylistSettings.parseStringList(
        preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS].orEmpty()
    ).toSet()
    val existing = PlaylistSettings.parseHiddenLiveChannelDetails(
        preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS].orEmpty()
    )
    val preserved = existing.filterNot { item -> item.playlistId == playlistId }
    // Channels whose key is not hidden are dropped, so this playlist's details list only currently
    // hidden channels, each key once.
    val current = channels
        .filter { channel -> channel.playlistId == playlistId && channel.channelKey in hiddenKeys }
        .distinctBy(StoredHiddenLiveChannel::channelKey)
    // Preserved entries come first, so when another playlist already holds the same channel key,
    // its entry wins and this playlist's copy is discarded.
    val merged = (preserved + current).distinctBy(StoredHiddenLiveChannel::channelKey)
    updated.element = merged
    preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS] =
        PlaylistSettings.encodeHiddenLiveChannelDetails(merged)
}
