/*
 * Saves whether a movie category is enabled for one playlist and keeps the returned
 * hidden-category map in state. Turning off a category on the on-screen playlist also clears the
 * movie selection and focus.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun updateMovieCategoryEnabled(
    context: Context,
    playlistId: String,
    categoryName: String,
    enabled: Boolean,
    hiddenMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    activePlaylistId: MutableState<String?>,
    selectedMovieCategoryId: MutableState<String?>,
    selectedMovieFocusId: MutableState<Int?>
) {
    hiddenMovieCategoriesByPlaylist.value = PlaylistSettings.setMovieCategoryEnabled(
        context = context,
        playlistKey = playlistId,
        categoryName = categoryName,
        enabled = enabled
    )
    // Enabling a category leaves the current selection as it is.
    if (playlistId == activePlaylistId.value && !enabled) {
        selectedMovieCategoryId.value = null
        selectedMovieFocusId.value = null
    }
}
