/*
 * Saves whether one Live category is enabled for a playlist, and repairs the shown state only when
 * that save throws. If the save succeeds, no state holder is touched here. If it fails, the error
 * is recorded, the hidden-category map is reloaded from PlaylistSettings, and, for the active
 * playlist only, applyLiveCategoryVisibility is run with the caller's caches and holders.
 */
package com.brariren.player

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun setLiveCategoryVisibility(
    context: Context,
    playlistId: String,
    categoryName: String,
    enabled: Boolean,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    activePlaylistId: MutableState<String>,
    allLiveGuideGroups: List<String>,
    liveChannelsByGroupCache: Map<String, List<Channel>>,
    channelGroups: MutableState<List<String>>,
    allChannels: MutableState<List<Channel>>,
    selectedGroup: MutableState<String>,
    recentLiveChannelKeys: MutableState<List<String>>,
    liveChannelsByKeyCache: Map<String, Channel>,
    favouriteLiveChannelKeys: MutableState<List<String>>,
    channels: MutableState<List<Channel>>
) {
    try {
        // Any Exception thrown here lands in the catch block, which doesn't rethrow it, so the
        // caller sees no failure.
        PlaylistSettings.setLiveCategoryEnabled(context, playlistId, categoryName, enabled)
    } catch (exception: Exception) {
        AppDiagnostics.record("Set Live category visibility", exception)
        // Saving failed: reload the stored hidden categories so the shown state matches storage again
        val hidden = PlaylistSettings.getHiddenLiveCategoriesByPlaylist(context)
        // This is set before the visibility step, which is given this same holder and so reads the
        // reloaded map.
        hiddenLiveCategoriesByPlaylist.value = hidden
        // With active id "a" and playlistId "b", only the map above is refreshed and the
        // visibility step is skipped.
        if (playlistId == activePlaylistId.value) {
            applyLiveCategoryVisibility(
                allLiveGuideGroups = allLiveGuideGroups,
                liveChannelsByGroupCache = liveChannelsByGroupCache,
                channelGroups = channelGroups,
                allChannels = allChannels,
                hiddenLiveCategoriesByPlaylist = hiddenLiveCategoriesByPlaylist,
                activePlaylistId = activePlaylistId,
                selectedGroup = selectedGroup,
                recentLiveChannelKeys = recentLiveChannelKeys,
                liveChannelsByKeyCache = liveChannelsByKeyCache,
                favouriteLiveChannelKeys = favouriteLiveChannelKeys,
                channels = channels
            )
        }
    }
}
