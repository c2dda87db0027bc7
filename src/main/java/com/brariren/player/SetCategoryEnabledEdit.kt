/*
 * Toggles one category name in a per-playlist category map that is stored as an encoded string
 * under the given key. The new encoding is written back, and a read-only copy of the whole map is
 * handed to the caller through updatedMap.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlin.jvm.internal.Ref

private suspend fun setCategoryEnabledEdit(
    preferences: MutablePreferences,
    preferenceKey: Preferences.Key<String>,
    playlistId: String,
    enabled: Boolean,
    cleanCategory: String,
    updatedMap: Ref.ObjectRef<Map<String, List<String>>>
) {
    val current = PlaylistSettings.parsePlaylistCategoryMap(preferences[preferenceKey].orEmpty()).toMutableMap()
    val items = current[playlistId].orEmpty().toMutableList()
    // Enabling removes every case-insensitive match. Disabling adds the name only when no
    // case-insensitive match exists, so "News" and "news" never both appear.
    if (enabled) {
        items.removeAll { it.equals(cleanCategory, ignoreCase = true) }
    } else if (items.none { it.equals(cleanCategory, ignoreCase = true) }) {
        items.add(cleanCategory)
    }
    // A playlist whose list becomes empty is dropped from the map instead of being stored with an
    // empty list.
    if (items.isEmpty()) current.remove(playlistId) else current[playlistId] = items
    preferences[preferenceKey] = PlaylistSettings.encodePlaylistCategoryMap(current)
    updatedMap.element = current.mapValues { (_, values) -> values.toList() }
}
