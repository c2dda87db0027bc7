/*
 * Performs the same case-insensitive toggle as the generic category edit, but always on the
 * HIDDEN_LIVE_CATEGORIES key: disabling adds the name to the playlist's list, and enabling removes
 * it.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun setLiveCategoryEnabledEdit(
    preferences: MutablePreferences,
    playlistId: String,
    enabled: Boolean,
    cleanCategory: String,
    updatedMap: Ref.ObjectRef<Map<String, List<String>>>
) {
    val current = PlaylistSettings.parsePlaylistCategoryMap(
        preferences[PlaylistSettings.HIDDEN_LIVE_CATEGORIES].orEmpty()
    ).toMutableMap()
    val items = current[playlistId].orEmpty().toMutableList()
    if (enabled) {
        items.removeAll { it.equals(cleanCategory, ignoreCase = true) }
    } else if (items.none { it.equals(cleanCategory, ignoreCase = true) }) {
        items.add(cleanCategory)
    }
    // Removing the emptied entry keeps playlists with nothing listed out of the encoded map.
    if (items.isEmpty()) current.remove(playlistId) else current[playlistId] = items
    preferences[PlaylistSettings.HIDDEN_LIVE_CATEGORIES] =
        PlaylistSettings.encodePlaylistCategoryMap(current)
    // Each list is copied with toList, so the caller's snapshot is not the mutable lists that were
    // just encoded.
    updatedMap.element = current.mapValues { (_, values) -> values.toList() }
}
