/*
 * Forwards one request to refreshStoredLiveCategoryLists, passing along the context and every
 * playlist, category, loading-flag and channel state holder by name. It adds no logic of its own.
 * Because it has an expression body, its return type and value are whatever that call returns. The
 * state holders are passed as the same objects, not copies, so any value the callee assigns to
 * them is what Compose code reading those holders will see.
 */
package com.brariren.player

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Every parameter maps one-to-one onto the argument of the same name below, so their order doesn't
 * matter. A new parameter has no effect until it is also passed on. Being suspend, it must run
 * inside a coroutine or another suspend function, which also lets the callee suspend.
 */
internal suspend fun refreshStoredLiveCategoryListsTask(
    context: Context,
    storedPlaylists: MutableState<List<StoredPlaylist>>,
    savedXtreamServer: MutableState<String>,
    savedXtreamUsername: MutableState<String>,
    activePlaylistId: MutableState<String>,
    isLoadingLiveCategories: MutableState<Boolean>,
    isLoadingMovieCategories: MutableState<Boolean>,
    isLoadingTvShowCategories: MutableState<Boolean>,
    sourceLiveChannels: MutableState<List<Channel>>,
    searchMovieCategories: MutableState<List<XtreamCategory>>,
    searchSeriesCategories: MutableState<List<XtreamCategory>>,
    restrictedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveChannels: MutableState<List<StoredHiddenLiveChannel>>
) = refreshStoredLiveCategoryLists(
    context = context,
    storedPlaylists = storedPlaylists,
    savedXtreamServer = savedXtreamServer,
    savedXtreamUsername = savedXtreamUsername,
    activePlaylistId = activePlaylistId,
    isLoadingLiveCategories = isLoadingLiveCategories,
    isLoadingMovieCategories = isLoadingMovieCategories,
    isLoadingTvShowCategories = isLoadingTvShowCategories,
    sourceLiveChannels = sourceLiveChannels,
    searchMovieCategories = searchMovieCategories,
    searchSeriesCategories = searchSeriesCategories,
    restrictedLiveCategoriesByPlaylist = restrictedLiveCategoriesByPlaylist,
    restrictedMovieCategoriesByPlaylist = restrictedMovieCategoriesByPlaylist,
    restrictedTvShowCategoriesByPlaylist = restrictedTvShowCategoriesByPlaylist,
    storedLiveCategoriesByPlaylist = storedLiveCategoriesByPlaylist,
    hiddenLiveCategoriesByPlaylist = hiddenLiveCategoriesByPlaylist,
    storedMovieCategoriesByPlaylist = storedMovieCategoriesByPlaylist,
    hiddenMovieCategoriesByPlaylist = hiddenMovieCategoriesByPlaylist,
    storedTvShowCategoriesByPlaylist = storedTvShowCategoriesByPlaylist,
    hiddenTvShowCategoriesByPlaylist = hiddenTvShowCategoriesByPlaylist,
    hiddenLiveChannels = hiddenLiveChannels
)
