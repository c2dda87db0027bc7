/*
 * Wraps seven captured values, six MutableState holders and one Context, as a one-argument
 * function whose argument must be a List. Each call passes the captured values in their stored
 * order, then the list, to BrariRenAppCallbacks.onTvShowProviderCategoriesLoaded, and returns
 * whatever that method returns.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

// TvShowsScreen's onProviderCategoriesLoaded, run by
// BrariRenAppCallbacks.onTvShowProviderCategoriesLoaded.
class TvShowProviderCategoriesLoadedCallback : Function1<Any?, Any?> {
    /**
     * The fields are set once in the constructor and never reassigned, so every call reuses the
     * same state holders and Context.
     */
    @JvmField val activePlaylistId: MutableState<*>
    @JvmField val context: Context
    @JvmField val searchSeriesCategories: MutableState<*>
    @JvmField val storedTvShowCategoriesByPlaylist: MutableState<*>
    @JvmField val restrictedTvShowCategoriesByPlaylist: MutableState<*>
    @JvmField val isLoadingTvShowCategories: MutableState<*>
    @JvmField val seriesCatalogError: MutableState<*>

    constructor(activePlaylistId: MutableState<*>, context: Context, searchSeriesCategories: MutableState<*>, storedTvShowCategoriesByPlaylist: MutableState<*>, restrictedTvShowCategoriesByPlaylist: MutableState<*>, isLoadingTvShowCategories: MutableState<*>, seriesCatalogError: MutableState<*>) {
        this.activePlaylistId = activePlaylistId
        this.context = context
        this.searchSeriesCategories = searchSeriesCategories
        this.storedTvShowCategoriesByPlaylist = storedTvShowCategoriesByPlaylist
        this.restrictedTvShowCategoriesByPlaylist = restrictedTvShowCategoriesByPlaylist
        this.isLoadingTvShowCategories = isLoadingTvShowCategories
        this.seriesCatalogError = seriesCatalogError
    }

    override fun invoke(categories: Any?): Any? {
        // The cast checks only that the argument is a List, not what its elements are, and a null
        // or non-list argument throws before the method is reached.
        return BrariRenAppCallbacks.onTvShowProviderCategoriesLoaded(this.activePlaylistId, this.context, this.searchSeriesCategories, this.storedTvShowCategoriesByPlaylist, this.restrictedTvShowCategoriesByPlaylist, this.isLoadingTvShowCategories, this.seriesCatalogError, categories as List<*>)
    }

    companion object {
        @JvmStatic
        fun create(activePlaylistId: MutableState<*>, context: Context, searchSeriesCategories: MutableState<*>, storedTvShowCategoriesByPlaylist: MutableState<*>, restrictedTvShowCategoriesByPlaylist: MutableState<*>, isLoadingTvShowCategories: MutableState<*>, seriesCatalogError: MutableState<*>): TvShowProviderCategoriesLoadedCallback {
            return TvShowProviderCategoriesLoadedCallback(activePlaylistId, context, searchSeriesCategories, storedTvShowCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist, isLoadingTvShowCategories, seriesCatalogError)
        }
    }
}
