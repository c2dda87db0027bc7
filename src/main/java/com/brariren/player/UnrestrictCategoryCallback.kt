/*
 * Wraps a callback that takes a nullable RestrictedCategoryKind and two nullable strings, handing
 * them to unrestrictCategory along with a captured scope, a Context and five state holders.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class UnrestrictCategoryCallback(
    val scope: CoroutineScope,
    val context: Context,
    val restrictedLiveCategoriesByPlaylist: MutableState<*>,
    val activePlaylistId: MutableState<*>,
    val liveRestrictedCategoryLockedFocus: MutableState<*>,
    val restrictedMovieCategoriesByPlaylist: MutableState<*>,
    val restrictedTvShowCategoriesByPlaylist: MutableState<*>
) : Function3<RestrictedCategoryKind?, String?, String?, Any?> {
    /**
     * A null kind is not filtered here. The kind and both strings go to the callee after the
     * captured values, and its result comes back as Any?.
     */
    override fun invoke(kind: RestrictedCategoryKind?, playlistId: String?, categoryName: String?): Any? {
        return unrestrictCategory(scope, context, restrictedLiveCategoriesByPlaylist, activePlaylistId, liveRestrictedCategoryLockedFocus, restrictedMovieCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist, kind, playlistId, categoryName)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            context: Context,
            restrictedLiveCategoriesByPlaylist: MutableState<*>,
            activePlaylistId: MutableState<*>,
            liveRestrictedCategoryLockedFocus: MutableState<*>,
            restrictedMovieCategoriesByPlaylist: MutableState<*>,
            restrictedTvShowCategoriesByPlaylist: MutableState<*>
        ): UnrestrictCategoryCallback {
            return UnrestrictCategoryCallback(scope, context, restrictedLiveCategoriesByPlaylist, activePlaylistId, liveRestrictedCategoryLockedFocus, restrictedMovieCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist)
        }
    }
}
