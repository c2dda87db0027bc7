/*
 * Binds a coroutine scope, a Context and four state holders to a callback of two nullable strings
 * and a flag, forwarding everything to toggleMovieCategory on each invoke.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MovieCategoryToggleCallback(
    val scope: CoroutineScope,
    val context: Context,
    val hiddenMovieCategoriesByPlaylist: MutableState<*>,
    val activePlaylistId: MutableState<*>,
    val selectedMovieCategoryId: MutableState<*>,
    val selectedMovieFocusId: MutableState<*>
) : Function3<String?, String?, Boolean, Any?> {
    /**
     * The arguments reach the callee after the captured values, in the order received, and nulls
     * pass through unchanged.
     */
    override fun invoke(playlistId: String?, categoryName: String?, enabled: Boolean): Any? {
        return toggleMovieCategory(scope, context, hiddenMovieCategoriesByPlaylist, activePlaylistId, selectedMovieCategoryId, selectedMovieFocusId, playlistId, categoryName, enabled)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            context: Context,
            hiddenMovieCategoriesByPlaylist: MutableState<*>,
            activePlaylistId: MutableState<*>,
            selectedMovieCategoryId: MutableState<*>,
            selectedMovieFocusId: MutableState<*>
        ): MovieCategoryToggleCallback {
            return MovieCategoryToggleCallback(scope, context, hiddenMovieCategoriesByPlaylist, activePlaylistId, selectedMovieCategoryId, selectedMovieFocusId)
        }
    }
}
