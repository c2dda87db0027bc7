/*
 * Hides one live channel key within a preferences edit and returns the updated hidden list.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.hideLiveChannelKey(channelKey: String): List<String> {
    // Blank keys are filtered out and duplicates removed, so hiding a key that is already hidden
    // leaves the list unchanged.
    val hiddenUpdated = (PlaylistSettings.parseStringList(this[PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS].orEmpty()) + channelKey)
        .filter { it.isNotBlank() }
        .distinct()
    val recentUpdated = PlaylistSettings.parseStringList(this[PlaylistSettings.RECENT_LIVE_CHANNEL_KEYS].orEmpty())
        .filterNot { it == channelKey }
    this[PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS] = PlaylistSettings.encodeStringList(hiddenUpdated)
    this[PlaylistSettings.RECENT_LIVE_CHANNEL_KEYS] = PlaylistSettings.encodeStringList(recentUpdated)
    // The last-watched key is cleared only when it is the channel being hidden.
    if (this[PlaylistSettings.LAST_LIVE_CHANNEL_KEY] == channelKey) {
        remove(PlaylistSettings.LAST_LIVE_CHANNEL_KEY)
    }
    return hiddenUpdated
}
