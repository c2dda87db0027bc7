/*
 * Loads the active Xtream playlist's movie and series catalogs, the lists that Movies, TV Shows,
 * My List and Search browse. The movie and series snapshots of the playlist
 * (MovieCatalogSnapshotStore, SeriesCatalogSnapshotStore) show at once when stored; the provider's
 * categories and items then replace them, and the lists are saved as the next snapshots. Each
 * catalog ends ready (its error cleared) or with its error text; the search flags follow the pair.
 * BrariRenApp runs it again for each session and catalog version, so a reset
 * (resetXtreamCatalogCache) cancels a load that is no longer wanted: the cancellation passes on and
 * is never kept as a catalog error.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadXtreamCatalogs(
    context: Context,
    session: XtreamSession,
    playlistId: String,
    searchMoviesCache: MutableState<List<XtreamMovie>>,
    searchSeriesCache: MutableState<List<XtreamSeries>>,
    searchMovieCategories: MutableState<List<XtreamCategory>>,
    searchSeriesCategories: MutableState<List<XtreamCategory>>,
    movieCatalogReady: MutableState<Boolean>,
    seriesCatalogReady: MutableState<Boolean>,
    movieCatalogError: MutableState<String>,
    seriesCatalogError: MutableState<String>,
    searchCatalogLoaded: MutableState<Boolean>,
    searchCatalogLoading: MutableState<Boolean>,
    searchCatalogError: MutableState<String>
) {
    searchCatalogLoading.value = true
    withContext(Dispatchers.IO) { MovieCatalogSnapshotStore.load(context, session, playlistId) }?.let { snapshot ->
        searchMovieCategories.value = snapshot.categories
        searchMoviesCache.value = snapshot.movies
        movieCatalogReady.value = true
    }
    withContext(Dispatchers.IO) { SeriesCatalogSnapshotStore.load(context, session, playlistId) }?.let { snapshot ->
        searchSeriesCategories.value = snapshot.categories
        searchSeriesCache.value = snapshot.series
        seriesCatalogReady.value = true
    }
    val movies = XtreamApi.getMovieCategories(session).mapCatching { categories ->
        categories to XtreamApi.getMovies(session).getOrThrow()
    }
    movies.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    movies.onSuccess { (categories, items) ->
        searchMovieCategories.value = categories
        searchMoviesCache.value = items
        movieCatalogReady.value = true
        movieCatalogError.value = ""
        runCatching { withContext(Dispatchers.IO) { MovieCatalogSnapshotStore.save(context, session, playlistId, categories, items) } }
    }.onFailure { error ->
        if (!movieCatalogReady.value) movieCatalogError.value = error.message ?: "Unable to load movies."
    }
    val series = XtreamApi.getSeriesCategories(session).mapCatching { categories ->
        categories to XtreamApi.getSeries(session).getOrThrow()
    }
    series.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    series.onSuccess { (categories, items) ->
        searchSeriesCategories.value = categories
        searchSeriesCache.value = items
        seriesCatalogReady.value = true
        seriesCatalogError.value = ""
        runCatching { withContext(Dispatchers.IO) { SeriesCatalogSnapshotStore.save(context, session, playlistId, categories, items) } }
    }.onFailure { error ->
        if (!seriesCatalogReady.value) seriesCatalogError.value = error.message ?: "Unable to load TV shows."
    }
    searchCatalogError.value = movieCatalogError.value.ifBlank { seriesCatalogError.value }
    searchCatalogLoaded.value = true
    searchCatalogLoading.value = false
}
