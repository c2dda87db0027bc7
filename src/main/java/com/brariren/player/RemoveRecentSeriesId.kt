/*
 * Removes a series id from the stored recent-series list during a preferences edit, and hands the
 * shortened list back through the ref.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun removeRecentSeriesId(
    preferences: MutablePreferences,
    updated: Ref.ObjectRef<List<Int>>,
    seriesId: Int
) {
    // Every match goes, the others keep their order, and no cap applies.
    updated.element = PlaylistSettings.parseRecentIds(preferences[PlaylistSettings.RECENT_SERIES_IDS].orEmpty())
        .filterNot { it == seriesId }
    preferences[PlaylistSettings.RECENT_SERIES_IDS] = PlaylistSettings.encodeRecentIds(updated.element)
}
