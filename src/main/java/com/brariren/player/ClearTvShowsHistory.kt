/*
 * Clears persisted TV show history and series continue-watching entries. It then resets the
 * in-memory recent series IDs, any saved focus inside the recent-shows category, and the
 * remembered starting season and episode.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearTvShowsHistory(
    context: Context,
    recentSeriesIds: MutableState<List<Int>>,
    settingsTvShowCategorySnapshot: MutableState<String>,
    settingsTvShowFocusIdSnapshot: MutableState<Int?>,
    settingsTvShowFocusSnapshot: MutableState<BrowseContentFocusTarget>,
    selectedSeriesInitialSeasonNumber: MutableState<Int?>,
    selectedSeriesInitialEpisodeNumber: MutableState<Int?>
) {
    PlaylistSettings.clearTvShowsHistory(context)
    recentSeriesIds.value = emptyList()
    ContinueWatchingStore.clearSeries(context)
    // A snapshot inside the recent-shows category loses its focused series ID and falls back to
    // category focus.
    if (settingsTvShowCategorySnapshot.value == RECENT_SHOWS_CATEGORY_ID) {
        settingsTvShowFocusIdSnapshot.value = null
        settingsTvShowFocusSnapshot.value = BrowseContentFocusTarget.CATEGORY
    }
    // These are cleared whatever category is saved, so no remembered starting season or episode
    // outlives the clear.
    selectedSeriesInitialSeasonNumber.value = null
    selectedSeriesInitialEpisodeNumber.value = null
}
