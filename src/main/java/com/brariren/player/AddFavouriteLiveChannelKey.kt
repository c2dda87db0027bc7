/*
 * Adds a channel key to the stored favourites inside a preferences edit, and returns the new list
 * through updated.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private fun MutablePreferences.addFavouriteLiveChannelKey(
    updated: Ref.ObjectRef<List<String>>,
    channelKey: String,
) {
    val current = PlaylistSettings.parseStringList(
        this[PlaylistSettings.FAVOURITE_LIVE_CHANNEL_KEYS].orEmpty(),
    )
    // Duplicates and blank keys are dropped, so [a, b] plus b stays [a, b].
    updated.element = (current + channelKey).filter { it.isNotBlank() }.distinct()
    this[PlaylistSettings.FAVOURITE_LIVE_CHANNEL_KEYS] = PlaylistSettings.encodeStringList(updated.element)
}
