/*
 * Moves a live channel key to the front of the recent list and records it as the last channel.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal suspend fun MutablePreferences.recordRecentLiveChannelKey(
    channelKey: String,
    updatedRecentChannelKeys: Ref.ObjectRef<List<String>>
) {
    // Earlier copies are removed before capping at 20 (the most the Recent channels choice
    // shows), so a re-watched channel moves instead of repeating: [b, a] plus a gives [a, b].
    updatedRecentChannelKeys.element = (
        listOf(channelKey) + PlaylistSettings.parseStringList(
            get(PlaylistSettings.RECENT_LIVE_CHANNEL_KEYS).orEmpty()
        ).filterNot { it == channelKey }
    ).take(20)
    set(
        PlaylistSettings.RECENT_LIVE_CHANNEL_KEYS,
        PlaylistSettings.encodeStringList(updatedRecentChannelKeys.element)
    )
    set(PlaylistSettings.LAST_LIVE_CHANNEL_KEY, channelKey)
}
