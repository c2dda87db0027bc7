/*
 * Adapts a three-argument callback, taking two nullable strings and a flag, into a call to
 * toggleLiveCategory. The call is given the captured scope, state holders, group list, channel
 * maps and Context first. The list and maps are held as the references given at
 * creation, so an instance built before those collections are replaced keeps pointing at the old
 * ones.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LiveCategoryToggleCallback(
    val scope: CoroutineScope,
    val hiddenLiveCategoriesByPlaylist: MutableState<*>,
    val activePlaylistId: MutableState<*>,
    val allLiveGuideGroups: List<String>,
    val liveChannelsByGroupCache: Map<String, List<Channel>>,
    val channelGroups: MutableState<*>,
    val allChannels: MutableState<*>,
    val selectedGroup: MutableState<*>,
    val recentLiveChannelKeys: MutableState<*>,
    val liveChannelsByKeyCache: Map<String, Channel>,
    val favouriteLiveChannelKeys: MutableState<*>,
    val channels: MutableState<*>,
    val context: Context
) : Function3<String?, String?, Boolean, Any?> {
    /**
     * Captured values go first and playlistId, categoryName and enabled last, matching the callee's
     * parameter order. A null playlistId or categoryName is passed through unchanged.
     */
    override fun invoke(playlistId: String?, categoryName: String?, enabled: Boolean): Any? {
        return toggleLiveCategory(scope, hiddenLiveCategoriesByPlaylist, activePlaylistId, allLiveGuideGroups, liveChannelsByGroupCache, channelGroups, allChannels, selectedGroup, recentLiveChannelKeys, liveChannelsByKeyCache, favouriteLiveChannelKeys, channels, context, playlistId, categoryName, enabled)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            hiddenLiveCategoriesByPlaylist: MutableState<*>,
            activePlaylistId: MutableState<*>,
            allLiveGuideGroups: List<String>,
            liveChannelsByGroupCache: Map<String, List<Channel>>,
            channelGroups: MutableState<*>,
            allChannels: MutableState<*>,
            selectedGroup: MutableState<*>,
            recentLiveChannelKeys: MutableState<*>,
            liveChannelsByKeyCache: Map<String, Channel>,
            favouriteLiveChannelKeys: MutableState<*>,
            channels: MutableState<*>,
            context: Context
        ): LiveCategoryToggleCallback {
            return LiveCategoryToggleCallback(scope, hiddenLiveCategoriesByPlaylist, activePlaylistId, allLiveGuideGroups, liveChannelsByGroupCache, channelGroups, allChannels, selectedGroup, recentLiveChannelKeys, liveChannelsByKeyCache, favouriteLiveChannelKeys, channels, context)
        }
    }
}
