/*
 * Takes one live channel off the stored hidden list and reloads the hidden-channel state. When
 * that channel's playlist is the one on screen, it also rebuilds the guide's channel list, its
 * groups and the current group's channels. These are built from the source channels minus those
 * still hidden.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun unhideLiveChannelAndRefresh(
    context: Context,
    channelKey: String,
    playlistId: String,
    hiddenLiveChannelKeys: MutableState<List<String>>,
    hiddenLiveChannels: MutableState<List<StoredHiddenLiveChannel>>,
    activePlaylistId: MutableState<String?>,
    sourceLiveChannels: MutableState<List<Channel>>,
    allChannels: MutableState<List<Channel>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    channelGroups: MutableState<List<String>>,
    selectedGroup: MutableState<String?>,
    recentLiveChannelKeys: MutableState<List<String>>,
    favouriteLiveChannelKeys: MutableState<List<String>>,
    channels: MutableState<List<Channel>>
) {
    // The store returns the updated key list. The filter below reads it, so this step must run
    // first.
    hiddenLiveChannelKeys.value =
        PlaylistSettings.unhideLiveChannelKey(context, channelKey)
    hiddenLiveChannels.value = PlaylistSettings.getHiddenLiveChannels(context)
    if (playlistId == activePlaylistId.value) {
        val visible = sourceLiveChannels.value.filterNot {
            it.storageKey() in hiddenLiveChannelKeys.value
        }
        // If every channel is still hidden, the shown lists keep their old values rather than
        // being emptied.
        if (visible.isNotEmpty()) {
            allChannels.value = visible
            channelGroups.value = visibleGuideGroups(
                hiddenLiveCategoriesByPlaylist = hiddenLiveCategoriesByPlaylist.value,
                activePlaylistId = activePlaylistId.value,
                channels = visible
            )
            channels.value = channelsForLiveGroup(
                selectedGroup = selectedGroup.value,
                allChannels = visible,
                recentKeys = recentLiveChannelKeys.value,
                favouriteKeys = favouriteLiveChannelKeys.value
            )
        }
    }
}
