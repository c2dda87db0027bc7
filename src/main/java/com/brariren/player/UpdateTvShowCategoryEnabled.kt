/*
 * Saves whether a TV show category is enabled for one playlist and keeps the returned
 * hidden-category map in state. Turning off a category on the on-screen playlist also clears the
 * show selection and focus.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun updateTvShowCategoryEnabled(
    context: Context,
    playlistId: String,
    categoryName: String,
    enabled: Boolean,
    hiddenTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    activePlaylistId: MutableState<String?>,
    selectedTvShowCategoryId: MutableState<String?>,
    selectedTvShowFocusSeriesId: MutableState<Int?>
) {
    hiddenTvShowCategoriesByPlaylist.value = PlaylistSettings.setTvShowCategoryEnabled(
        context = context,
        playlistKey = playlistId,
        categoryName = categoryName,
        enabled = enabled
    )
    // Enabling a category leaves the current selection as it is.
    if (playlistId == activePlaylistId.value && !enabled) {
        selectedTvShowCategoryId.value = null
        selectedTvShowFocusSeriesId.value = null
    }
}
