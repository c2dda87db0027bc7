/*
 * Clears persisted live TV history, then resets the in-memory recent-channel list and last channel
 * key so screen state agrees with storage.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun clearLiveTvHistory(
    context: Context,
    recentLiveChannelKeys: MutableState<List<String>>,
    lastLiveChannelKey: MutableState<String>,
    selectedGroup: MutableState<String>,
    channels: MutableState<List<Channel>>,
    settingsLiveGroupSnapshot: MutableState<String>,
    settingsLiveChannelKeySnapshot: MutableState<String?>,
    settingsLiveFocusSnapshot: MutableState<LiveContentFocusTarget>
) {
    PlaylistSettings.clearLiveTvHistory(context)
    recentLiveChannelKeys.value = emptyList()
    lastLiveChannelKey.value = ""
    // The shown channel list is emptied only while the Recently Watched group is selected; other
    // groups keep their channels.
    if (selectedGroup.value == RECENTLY_WATCHED_GROUP) channels.value = emptyList()
    // A settings snapshot pointing into Recently Watched loses its saved channel key, and its
    // focus falls back to the category list.
    if (settingsLiveGroupSnapshot.value == RECENTLY_WATCHED_GROUP) {
        settingsLiveChannelKeySnapshot.value = null
        settingsLiveFocusSnapshot.value = LiveContentFocusTarget.CATEGORY
    }
}
