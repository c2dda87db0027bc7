/*
 * Lifts the restriction on one category of a playlist for live TV, movies or TV shows. It writes
 * the change through the restricted-category store and keeps the map the store returns in the
 * matching state. Only the live TV case touches focus, clearing the locked-focus flag when the
 * playlist is the active one.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun applyRestrictedCategoryChange(
    kind: RestrictedCategoryKind,
    context: Context,
    playlistId: String,
    categoryName: String,
    restrictedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    activePlaylistId: MutableState<String?>,
    liveRestrictedCategoryLockedFocus: MutableState<Boolean>,
    restrictedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>
) {
    when (kind) {
        RestrictedCategoryKind.LIVE_TV -> {
            // Every branch passes restricted = false, so this function only unrestricts. The
            // store's returned map replaces the whole per-playlist state.
            restrictedLiveCategoriesByPlaylist.value = RestrictedCategoryStore.setRestricted(
                context = context,
                kind = RestrictedCategoryKind.LIVE_TV,
                playlistKey = playlistId,
                categoryName = categoryName,
                restricted = false
            )
            // A change to another playlist leaves the active playlist's locked focus as it is.
            if (playlistId == activePlaylistId.value) {
                liveRestrictedCategoryLockedFocus.value = false
            }
        }
        RestrictedCategoryKind.MOVIES -> {
            // The movie and TV show cases only replace their map and reset no selection or focus.
            restrictedMovieCategoriesByPlaylist.value =
                RestrictedCategoryStore.setRestricted(
                    context = context,
                    kind = RestrictedCategoryKind.MOVIES,
                    playlistKey = playlistId,
                    categoryName = categoryName,
                    restricted = false
                )
        }
        RestrictedCategoryKind.TV_SHOWS -> {
            restrictedTvShowCategoriesByPlaylist.value =
                RestrictedCategoryStore.setRestricted(
                    context = context,
                    kind = RestrictedCategoryKind.TV_SHOWS,
                    playlistKey = playlistId,
                    categoryName = categoryName,
                    restricted = false
                )
        }
    }
}
