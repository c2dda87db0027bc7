/*
 * Clears persisted movie history and movie continue-watching entries, then empties the in-memory
 * recent-movie IDs.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearMoviesHistory(
    context: Context,
    recentMovieIds: MutableState<List<Int>>,
    settingsMovieCategorySnapshot: MutableState<String>,
    settingsMovieFocusIdSnapshot: MutableState<Int?>,
    settingsMovieFocusSnapshot: MutableState<BrowseContentFocusTarget>
) {
    PlaylistSettings.clearMoviesHistory(context)
    recentMovieIds.value = emptyList()
    ContinueWatchingStore.clearMovies(context)
    // If the saved settings snapshot points at the recent-movies category, its focused movie ID is
    // dropped and focus returns to the category.
    if (settingsMovieCategorySnapshot.value == RECENT_MOVIES_CATEGORY_ID) {
        settingsMovieFocusIdSnapshot.value = null
        settingsMovieFocusSnapshot.value = BrowseContentFocusTarget.CATEGORY
    }
}
