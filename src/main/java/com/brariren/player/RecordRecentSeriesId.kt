/*
 * Puts a series id first in the stored recent-series list during a preferences edit, and hands the
 * new list back through the ref.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun recordRecentSeriesId(
    preferences: MutablePreferences,
    updated: Ref.ObjectRef<List<Int>>,
    seriesId: Int
) {
    val current = PlaylistSettings.parseRecentIds(preferences[PlaylistSettings.RECENT_SERIES_IDS].orEmpty())
    // Drops any older copy, then keeps ten: [4,7,9] with 7 gives [7,4,9].
    updated.element = (listOf(seriesId) + current.filterNot { it == seriesId }).take(Constants.RECENTLY_WATCHED_UI_COUNT)
    preferences[PlaylistSettings.RECENT_SERIES_IDS] = PlaylistSettings.encodeRecentIds(updated.element)
}
