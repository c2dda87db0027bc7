/*
 * Strips a set of channel keys from the stored recent live channel keys during a preferences edit,
 * and clears the last live channel key when it is one of them.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal suspend fun removeRecentLiveChannelKeys(
    preferences: MutablePreferences,
    updated: Ref.ObjectRef<List<String>>,
    channelKeys: Set<String>
) {
    val current = PlaylistSettings.parseStringList(
        preferences[PlaylistSettings.RECENT_LIVE_CHANNEL_KEYS].orEmpty()
    )
    // The result is also cut to fifteen entries, even when no key matched.
    updated.element = current.filterNot { it in channelKeys }.take(15)
    preferences[PlaylistSettings.RECENT_LIVE_CHANNEL_KEYS] =
        PlaylistSettings.encodeStringList(updated.element)
    if (preferences[PlaylistSettings.LAST_LIVE_CHANNEL_KEY].orEmpty() in channelKeys) {
        preferences.remove(PlaylistSettings.LAST_LIVE_CHANNEL_KEY)
    }
}
