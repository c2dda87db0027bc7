/*
 * Captures a coroutine scope, a Context and four state holders. On each invoke it forwards them,
 * followed by two nullable strings and a flag, to toggleTvShowCategory and returns its result
 * untouched.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class TvShowCategoryToggleCallback(
    val scope: CoroutineScope,
    val context: Context,
    val hiddenTvShowCategoriesByPlaylist: MutableState<*>,
    val activePlaylistId: MutableState<*>,
    val selectedTvShowCategoryId: MutableState<*>,
    val selectedTvShowFocusSeriesId: MutableState<*>
) : Function3<String?, String?, Boolean, Any?> {
    override fun invoke(playlistId: String?, categoryName: String?, enabled: Boolean): Any? {
        return toggleTvShowCategory(scope, context, hiddenTvShowCategoriesByPlaylist, activePlaylistId, selectedTvShowCategoryId, selectedTvShowFocusSeriesId, playlistId, categoryName, enabled)
    }

    companion object {
        /**
         * Static factory mirroring the constructor. The four holders must be given in the order
         * toggleTvShowCategory expects, because their shared MutableState<*> type would let a swap
         * compile.
         */
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            context: Context,
            hiddenTvShowCategoriesByPlaylist: MutableState<*>,
            activePlaylistId: MutableState<*>,
            selectedTvShowCategoryId: MutableState<*>,
            selectedTvShowFocusSeriesId: MutableState<*>
        ): TvShowCategoryToggleCallback {
            return TvShowCategoryToggleCallback(scope, context, hiddenTvShowCategoriesByPlaylist, activePlaylistId, selectedTvShowCategoryId, selectedTvShowFocusSeriesId)
        }
    }
}
