/*
 * Wraps a no-argument callback around a coroutine scope, a Context and twenty MutableState holders
 * that are captured at construction. Each invoke hands those same objects, in their fixed order,
 * to refreshCategoryLists and returns whatever it returns. The holders are passed by reference, so
 * the callee reads and writes the live state on every call rather than values frozen at creation.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * All twenty state fields share the type MutableState<*>, so the compiler cannot catch two of them
 * being swapped. Each one's position must match the parameter order of refreshCategoryLists.
 */
class RefreshCategoriesCallback(
    val scope: CoroutineScope,
    val context: Context,
    val storedPlaylists: MutableState<*>,
    val savedXtreamServer: MutableState<*>,
    val savedXtreamUsername: MutableState<*>,
    val activePlaylistId: MutableState<*>,
    val isLoadingLiveCategories: MutableState<*>,
    val isLoadingMovieCategories: MutableState<*>,
    val isLoadingTvShowCategories: MutableState<*>,
    val sourceLiveChannels: MutableState<*>,
    val searchMovieCategories: MutableState<*>,
    val searchSeriesCategories: MutableState<*>,
    val restrictedLiveCategoriesByPlaylist: MutableState<*>,
    val restrictedMovieCategoriesByPlaylist: MutableState<*>,
    val restrictedTvShowCategoriesByPlaylist: MutableState<*>,
    val storedLiveCategoriesByPlaylist: MutableState<*>,
    val hiddenLiveCategoriesByPlaylist: MutableState<*>,
    val storedMovieCategoriesByPlaylist: MutableState<*>,
    val hiddenMovieCategoriesByPlaylist: MutableState<*>,
    val storedTvShowCategoriesByPlaylist: MutableState<*>,
    val hiddenTvShowCategoriesByPlaylist: MutableState<*>,
    val hiddenLiveChannels: MutableState<*>
) : Function0<Any?> {
    override fun invoke(): Any? {
        return refreshCategoryLists(scope, context, storedPlaylists, savedXtreamServer,
        savedXtreamUsername, activePlaylistId, isLoadingLiveCategories, isLoadingMovieCategories,
        isLoadingTvShowCategories, sourceLiveChannels, searchMovieCategories,
        searchSeriesCategories, restrictedLiveCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist,
        storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
        storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist, hiddenLiveChannels)
    }

    companion object {
        /**
         * Static factory with the same parameter order as the constructor, callable from Java
         * without going through the companion instance.
         */
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            context: Context,
            storedPlaylists: MutableState<*>,
            savedXtreamServer: MutableState<*>,
            savedXtreamUsername: MutableState<*>,
            activePlaylistId: MutableState<*>,
            isLoadingLiveCategories: MutableState<*>,
            isLoadingMovieCategories: MutableState<*>,
            isLoadingTvShowCategories: MutableState<*>,
            sourceLiveChannels: MutableState<*>,
            searchMovieCategories: MutableState<*>,
            searchSeriesCategories: MutableState<*>,
            restrictedLiveCategoriesByPlaylist: MutableState<*>,
            restrictedMovieCategoriesByPlaylist: MutableState<*>,
            restrictedTvShowCategoriesByPlaylist: MutableState<*>,
            storedLiveCategoriesByPlaylist: MutableState<*>,
            hiddenLiveCategoriesByPlaylist: MutableState<*>,
            storedMovieCategoriesByPlaylist: MutableState<*>,
            hiddenMovieCategoriesByPlaylist: MutableState<*>,
            storedTvShowCategoriesByPlaylist: MutableState<*>,
            hiddenTvShowCategoriesByPlaylist: MutableState<*>,
            hiddenLiveChannels: MutableState<*>
        ): RefreshCategoriesCallback {
            return RefreshCategoriesCallback(scope, context, storedPlaylists, savedXtreamServer,
            savedXtreamUsername, activePlaylistId, isLoadingLiveCategories,
            isLoadingMovieCategories, isLoadingTvShowCategories, sourceLiveChannels,
            searchMovieCategories, searchSeriesCategories, restrictedLiveCategoriesByPlaylist,
            restrictedMovieCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist,
            storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
            storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
            storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist, hiddenLiveChannels)
        }
    }
}
