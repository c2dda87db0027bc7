/*
 * Turns a two-string callback into a call to unhideLiveChannel, supplying a captured coroutine
 * scope, a Context and eleven state holders ahead of the two arguments. Nothing is computed here,
 * and the callee's result is returned as Any?. Because the MutableState objects are shared, the
 * callee can update state that the caller also observes.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class UnhideChannelCallback(
    val scope: CoroutineScope,
    val context: Context,
    val hiddenLiveChannelKeys: MutableState<*>,
    val hiddenLiveChannels: MutableState<*>,
    val activePlaylistId: MutableState<*>,
    val sourceLiveChannels: MutableState<*>,
    val allChannels: MutableState<*>,
    val hiddenLiveCategoriesByPlaylist: MutableState<*>,
    val channelGroups: MutableState<*>,
    val selectedGroup: MutableState<*>,
    val recentLiveChannelKeys: MutableState<*>,
    val favouriteLiveChannelKeys: MutableState<*>,
    val channels: MutableState<*>
) : Function2<String?, String?, Any?> {
    override fun invoke(channelKey: String?, playlistId: String?): Any? {
        return unhideLiveChannel(scope, context, hiddenLiveChannelKeys, hiddenLiveChannels, activePlaylistId, sourceLiveChannels, allChannels, hiddenLiveCategoriesByPlaylist, channelGroups, selectedGroup, recentLiveChannelKeys, favouriteLiveChannelKeys, channels, channelKey, playlistId)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            context: Context,
            hiddenLiveChannelKeys: MutableState<*>,
            hiddenLiveChannels: MutableState<*>,
            activePlaylistId: MutableState<*>,
            sourceLiveChannels: MutableState<*>,
            allChannels: MutableState<*>,
            hiddenLiveCategoriesByPlaylist: MutableState<*>,
            channelGroups: MutableState<*>,
            selectedGroup: MutableState<*>,
            recentLiveChannelKeys: MutableState<*>,
            favouriteLiveChannelKeys: MutableState<*>,
            channels: MutableState<*>
        ): UnhideChannelCallback {
            return UnhideChannelCallback(scope, context, hiddenLiveChannelKeys, hiddenLiveChannels, activePlaylistId, sourceLiveChannels, allChannels, hiddenLiveCategoriesByPlaylist, channelGroups, selectedGroup, recentLiveChannelKeys, favouriteLiveChannelKeys, channels)
        }
    }
}
