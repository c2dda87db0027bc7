/*
 * Unhides one live channel by removing its key from the hidden-key list and its entries from the
 * details list, then writes both back and reports the remaining keys through hiddenUpdated.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal suspend fun unhideLiveChannelKeyEdit(
    preferences: MutablePreferences,
    hiddenUpdated: Ref.ObjectRef<List<String>>,
    channelKey: String
) {
    // Every occurrence of the key is removed. An absent key leaves the list unchanged, but it is
    // still re-encoded and written.
    val keys = PlaylistSettings.parseStringList(
        preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS].orEmpty()
    ).filterNot { it == channelKey }
    hiddenUpdated.element = keys
    val details = PlaylistSettings.parseHiddenLiveChannelDetails(
        preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS].orEmpty()
    ).filterNot { it.channelKey == channelKey }
    preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_KEYS] =
        PlaylistSettings.encodeStringList(keys)
    preferences[PlaylistSettings.HIDDEN_LIVE_CHANNEL_DETAILS] =
        PlaylistSettings.encodeHiddenLiveChannelDetails(details)
}
