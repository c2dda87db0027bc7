/*
 * Deletes one channel key from the stored favourite live channel keys during a preferences edit,
 * and hands the remaining list back through the ref.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun removeFavouriteLiveChannelKey(
    preferences: MutablePreferences,
    updated: Ref.ObjectRef<List<String>>,
    channelKey: String
) {
    val current = PlaylistSettings.parseStringList(
        preferences[PlaylistSettings.FAVOURITE_LIVE_CHANNEL_KEYS].orEmpty()
    )
    // Every copy of the key goes, and an absent key leaves the list as it was.
    updated.element = current.filterNot { it == channelKey }
    preferences[PlaylistSettings.FAVOURITE_LIVE_CHANNEL_KEYS] =
        PlaylistSettings.encodeStringList(updated.element)
}
