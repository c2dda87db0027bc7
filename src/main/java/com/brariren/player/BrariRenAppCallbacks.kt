/*
 * The callback bodies behind the *Callback classes. BrariRenApp builds each callback object
 * through its create(...) with the state holders named by the parameters below, in that order,
 * and hands it to the screen whose callback it is; a call comes back here with the same holders.
 * The holders arrive as MutableState<*> and are read and written under the type BrariRenApp
 * gave them. Members of the object are the ones the callbacks call as BrariRenAppCallbacks.…; the
 * top-level functions are the ones they call by bare name.
 */
@file:Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")

package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Casts a star-projected holder to the type the caller names. Because of type erasure nothing is
 * checked here, so a wrong T shows up only later as a ClassCastException where the value is read
 * as that type. The file-level Suppress covers this cast.
 */
private fun <T> MutableState<*>.typed(): MutableState<T> = this as MutableState<T>

/** Opens the category menu for one category of a section and makes it the Back owner. */
private fun openCategoryMenu(
    categoryActionTarget: MutableState<*>,
    navigationOwners: MutableState<*>,
    owner: NavigationOwner,
    target: CategoryActionTarget
) {
    // A non-null target is what this pair of helpers treats as an open menu. closeCategoryMenu
    // sets it back to null and pops the same owner that is pushed here.
    categoryActionTarget.typed<CategoryActionTarget?>().value = target
    pushNavigationOwner(navigationOwners.typed(), owner)
}

/** Closes the category menu and asks the section to focus the category the menu named. */
private fun closeCategoryMenu(categoryActionTarget: MutableState<*>, navigationOwners: MutableState<*>, owner: NavigationOwner) {
    // This undoes openCategoryMenu: it clears the target and pops the owner. hideCategory,
    // restrictCategory and dismissCategoryMenu all call it first, before their own work.
    categoryActionTarget.typed<CategoryActionTarget?>().value = null
    popNavigationOwner(owner, navigationOwners.typed(), owner)
}

object BrariRenAppCallbacks {
    // MoviesScreen onCategoryChanged: a new category starts at its list, without a focused movie.
    @JvmStatic
    fun onMovieCategoryChanged(
        selectedMovieCategoryId: MutableState<*>, selectedMovieFocusId: MutableState<*>, selectedMovie: MutableState<*>,
        selectedMovieInfo: MutableState<*>, movieBrowseFocusTarget: MutableState<*>, movieRestorePosterOnRequest: MutableState<*>,
        categoryId: String?
    ) {
        // Reporting the current category again changes nothing, so the focused movie, its info and
        // the focus target all survive. For example, "12" followed by "12" returns here, while
        // "12" followed by null resets everything below.
        if (selectedMovieCategoryId.value == categoryId) return
        selectedMovieCategoryId.typed<String?>().value = categoryId
        // The focus id, movie and info are cleared together, so no part of the old category's
        // selection is left behind.
        selectedMovieFocusId.typed<Int?>().value = null
        selectedMovie.typed<XtreamMovie?>().value = null
        selectedMovieInfo.typed<XtreamMovieInfo?>().value = null
        // Focus goes back to the category list and poster restore is turned off.
        // onMoviePosterViewOpened and onMoviesShowNavigationRail are what set restore back to
        // true.
        movieBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.CATEGORY
        movieRestorePosterOnRequest.typed<Boolean>().value = false
    }

    // MoviesScreen onCategoryFocusEntered.
    @JvmStatic
    fun onMovieCategoryFocusEntered(
        movieBrowseFocusTarget: MutableState<*>, rootRailHasFocus: MutableState<*>
    ) {
        // Entering the category list also clears the root rail flag. onMoviesShowNavigationRail is
        // what sets that flag true again.
        movieBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.CATEGORY
        rootRailHasFocus.typed<Boolean>().value = false
    }

    // MoviesScreen onCategoryLongPress(categoryId, categoryName, fromRemote, nextFocusCategoryId).
    @JvmStatic
    fun onMovieCategoryLongPress(
        categoryActionTarget: MutableState<*>, movieBrowseFocusTarget: MutableState<*>, navigationOwners: MutableState<*>,
        owner: NavigationOwner, rootRailHasFocus: MutableState<*>,
        categoryId: String?, categoryName: String?, fromRemote: Boolean, nextFocusCategoryId: String?
    ) {
        // A null or blank name opens no menu and leaves every focus holder untouched. The menu's
        // later actions pass target.name on to the stores.
        if (categoryName.isNullOrBlank()) return
        // This sets the same CATEGORY target that dismissCategoryMenu restores for MOVIES when the
        // menu closes without an action.
        movieBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.CATEGORY
        rootRailHasFocus.typed<Boolean>().value = false
        // A null categoryId becomes "" through orEmpty, while a missing nextFocusCategoryId stays
        // null. The TV-shows version instead turns a blank next id into null.
        openCategoryMenu(
            categoryActionTarget, navigationOwners, owner,
            CategoryActionTarget(CategoryActionKind.MOVIES, categoryId.orEmpty(), categoryName, nextFocusCategoryId, fromRemote)
        )
    }

    // MoviesScreen onPosterViewOpened: the posters take the focus.
    @JvmStatic
    fun onMoviePosterViewOpened(
        movieBrowseFocusTarget: MutableState<*>, movieRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>
    ) {
        // Switching to posters turns poster restore on. Only onMovieCategoryChanged turns it back
        // off.
        movieBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.POSTER
        movieRestorePosterOnRequest.typed<Boolean>().value = true
        rootRailHasFocus.typed<Boolean>().value = false
    }

    // MoviesScreen onPosterFocusChanged: remembered for the preview and for focus restore.
    @JvmStatic
    fun onMoviePosterFocusChanged(
        selectedMovie: MutableState<*>, selectedMovieFocusId: MutableState<*>, selectedMovieInfo: MutableState<*>,
        movieBrowseFocusTarget: MutableState<*>, movie: XtreamMovie?
    ) {
        // The info is dropped only when the focused movie differs by equals. Refocusing the same
        // movie keeps its loaded info. For example, with A selected, A keeps the info and B clears
        // it; null clears it unless the selection was already null.
        if (selectedMovie.value != movie) selectedMovieInfo.typed<XtreamMovieInfo?>().value = null
        selectedMovie.typed<XtreamMovie?>().value = movie
        // The focus id follows the movie's streamId and becomes null when focus leaves every
        // movie.
        selectedMovieFocusId.typed<Int?>().value = movie?.streamId
        movieBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.POSTER
    }

    // MoviesScreen onShowNavigationRail: the rail takes the focus back.
    @JvmStatic
    fun onMoviesShowNavigationRail(
        rootRailHasFocus: MutableState<*>, railFocusRequester: FocusRequester, contentRailHidden: MutableState<*>,
        movieRestorePosterOnRequest: MutableState<*>, rootFocusRequestId: MutableState<*>
    ) {
        // The rail is shown and flagged as focused, and then focus is requested directly.
        // runCatching swallows any exception from requestFocus, such as the IllegalStateException
        // thrown when the requester is not attached yet.
        contentRailHidden.typed<Boolean>().value = false
        movieRestorePosterOnRequest.typed<Boolean>().value = true
        rootRailHasFocus.typed<Boolean>().value = true
        // The counter gives observers a new value on every call, for example 3 becomes 4. The
        // request is therefore seen even when rootRailHasFocus was already true.
        rootFocusRequestId.typed<Int>().value += 1
        runCatching { railFocusRequester.requestFocus() }
    }

    // SeriesDetailScreen onEpisodeSelected: the episode of the selected series plays at once, or
    // its saved progress opens the resume prompt first (PlayEpisodeWithResume).
    @JvmStatic
    fun onEpisodeSelected(
        scope: CoroutineScope, pendingEpisodeStart: MutableState<*>, pendingEpisodeSeriesId: MutableState<*>, context: Context,
        pendingEpisodeResumePosition: MutableState<*>, selectedSeriesInitialSeasonNumber: MutableState<*>,
        selectedSeriesInitialEpisodeNumber: MutableState<*>, selectedSeriesEpisode: MutableState<*>, player: MutableState<*>,
        selectedSeriesFromRestrictedCategory: MutableState<*>, selectedSeries: MutableState<*>, recentSeriesIds: MutableState<*>,
        isSeriesEpisodePlaying: MutableState<*>, episode: SeriesEpisodePlayback?
    ) {
        // Nothing happens without a selected XtreamSeries or without an episode. The id is read
        // before the launch, so the coroutine uses the series that was selected when the call was
        // made.
        val seriesId = (selectedSeries.value as? XtreamSeries)?.seriesId ?: return
        if (episode == null) return
        // PlayEpisodeWithResume is built with the typed holders and invoked with () inside the
        // launched coroutine. The scope is passed along as well, so it can start further work.
        scope.launch {
            PlayEpisodeWithResume(
                context, seriesId, episode, pendingEpisodeStart.typed(), pendingEpisodeSeriesId.typed(),
                pendingEpisodeResumePosition.typed(), scope, selectedSeriesInitialSeasonNumber.typed(),
                selectedSeriesInitialEpisodeNumber.typed(), selectedSeriesEpisode.typed(), player.typed(),
                selectedSeriesFromRestrictedCategory.typed(), selectedSeries.typed(), recentSeriesIds.typed(),
                isSeriesEpisodePlaying.typed()
            )()
        }
    }

    // The episode resume prompt's Resume (saved position) and Start over (0): the episode plays.
    @JvmStatic
    fun startEpisode(
        scope: CoroutineScope, selectedSeriesInitialSeasonNumber: MutableState<*>, context: Context,
        selectedSeriesInitialEpisodeNumber: MutableState<*>, selectedSeriesEpisode: MutableState<*>, player: MutableState<*>,
        selectedSeriesFromRestrictedCategory: MutableState<*>, selectedSeries: MutableState<*>, recentSeriesIds: MutableState<*>,
        pendingEpisodeStart: MutableState<*>, pendingEpisodeSeriesId: MutableState<*>, pendingEpisodeResumePosition: MutableState<*>,
        isSeriesEpisodePlaying: MutableState<*>, episode: SeriesEpisodePlayback?, startPositionMs: Long
    ) {
        // The pending series id is used first and the selected series' id second; if neither is
        // present, the call returns. For example, pending 42 with selected 7 gives 42, and pending
        // null with selected 7 gives 7.
        val seriesId = pendingEpisodeSeriesId.value as? Int ?: (selectedSeries.value as? XtreamSeries)?.seriesId ?: return
        if (episode == null) return
        // The work is handed over with the resolved seriesId and the unchanged startPositionMs.
        // The pending holders go along with the rest.
        startEpisodePlayback(
            scope, selectedSeriesInitialSeasonNumber.typed(), selectedSeriesInitialEpisodeNumber.typed(),
            selectedSeriesEpisode.typed(), player.typed(), selectedSeriesFromRestrictedCategory.typed(), selectedSeries.typed(),
            context, recentSeriesIds.typed(), pendingEpisodeStart.typed(), pendingEpisodeSeriesId.typed(),
            pendingEpisodeResumePosition.typed(), isSeriesEpisodePlaying.typed(), episode, seriesId, startPositionMs
        )
    }

    // MoviesScreen onPlayMovie(movie, fromRestrictedCategory): the movie player opens for it.
    @JvmStatic
    fun playMovie(
        scope: CoroutineScope, selectedMovie: MutableState<*>, selectedMovieFocusId: MutableState<*>,
        selectedMovieInfo: MutableState<*>, isMoviePlaying: MutableState<*>, navigationOwners: MutableState<*>,
        context: Context, recentMovieIds: MutableState<*>, selectedMovieFromRestrictedCategory: MutableState<*>,
        movie: XtreamMovie?, fromRestrictedCategory: Boolean
    ) {
        // A null movie changes no state.
        if (movie == null) return
        selectedMovie.typed<XtreamMovie?>().value = movie
        selectedMovieFocusId.typed<Int?>().value = movie.streamId
        // The info is reset even when the same movie plays again. onMoviePosterFocusChanged
        // differs here: it keeps the info for an unchanged movie.
        selectedMovieInfo.typed<XtreamMovieInfo?>().value = null
        selectedMovieFromRestrictedCategory.typed<Boolean>().value = fromRestrictedCategory
        isMoviePlaying.typed<Boolean>().value = true
        // FULLSCREEN becomes the Back owner while the player is shown. onMyListMovieSelected sets
        // the same playing flag but pushes no owner and records no recent id.
        pushNavigationOwner(navigationOwners.typed(), NavigationOwner.FULLSCREEN)
        scope.launch {
            // Recording the recent id runs in the background. On failure the recent list is left
            // as it was; on success it is replaced by the list of ids the call returns.
            runCatching { PlaylistSettings.recordRecentMovieId(context, movie.streamId) }
                .onSuccess { recentMovieIds.typed<List<Int>>().value = it }
        }
    }

    // TvShowsScreen onProviderCategoriesLoaded: the provider's series categories and restrictions.
    @JvmStatic
    fun onTvShowProviderCategoriesLoaded(
        activePlaylistId: MutableState<*>, context: Context, searchSeriesCategories: MutableState<*>,
        storedTvShowCategoriesByPlaylist: MutableState<*>, restrictedTvShowCategoriesByPlaylist: MutableState<*>,
        isLoadingTvShowCategories: MutableState<*>, seriesCatalogError: MutableState<*>, categories: List<*>
    ) {
        // Entries that are not XtreamCategory are dropped without notice.
        val provided = categories.filterIsInstance<XtreamCategory>()
        // Without an active playlist nothing is written. The loading flag and error also stay as
        // they were.
        val playlistId = activePlaylistId.value as? String ?: return
        searchSeriesCategories.typed<List<XtreamCategory>>().value = provided
        // Map plus pair replaces only this playlist's entry, and the stored names leave out the
        // isAll category. For example, {"p1":["A"],"p2":["B"]} plus ("p1" to ["C"]) gives
        // {"p1":["C"],"p2":["B"]}.
        storedTvShowCategoriesByPlaylist.typed<Map<String, List<String>>>().value =
            (storedTvShowCategoriesByPlaylist.value as Map<String, List<String>>) + (playlistId to provided.filterNot { it.isAll }.map { it.name })
        // The whole restricted map is replaced by what the store returns after the sync. The store
        // gets the provided list unfiltered, isAll entry included.
        restrictedTvShowCategoriesByPlaylist.typed<Map<String, List<String>>>().value =
            RestrictedCategoryStore.syncProviderCategories(context, RestrictedCategoryKind.TV_SHOWS, playlistId, provided)
        // Loading ends and the error is cleared only on this path, after both maps have been
        // written.
        isLoadingTvShowCategories.typed<Boolean>().value = false
        seriesCatalogError.typed<String>().value = ""
    }

    // TvShowsScreen onCategoryChanged.
    @JvmStatic
    fun onTvShowCategoryChanged(
        selectedTvShowCategoryId: MutableState<*>, selectedTvShowFocusSeriesId: MutableState<*>, selectedSeries: MutableState<*>,
        tvShowBrowseFocusTarget: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>,
        categoryId: String
    ) {
        // A non-null id is compared with the String? holder, so the same id twice is a no-op.
        if (selectedTvShowCategoryId.value == categoryId) return
        // This matches the movie version, except that there is no info holder to clear and the
        // rail flag is also cleared here.
        selectedTvShowCategoryId.typed<String?>().value = categoryId
        selectedTvShowFocusSeriesId.typed<Int?>().value = null
        selectedSeries.typed<XtreamSeries?>().value = null
        tvShowBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.CATEGORY
        tvShowRestorePosterOnRequest.typed<Boolean>().value = false
        rootRailHasFocus.typed<Boolean>().value = false
    }

    // TvShowsScreen onCategoryFocusEntered.
    @JvmStatic
    fun onTvShowCategoryFocusEntered(
        tvShowBrowseFocusTarget: MutableState<*>, rootRailHasFocus: MutableState<*>
    ) {
        // This mirrors onMovieCategoryFocusEntered for the TV-shows browse target.
        tvShowBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.CATEGORY
        rootRailHasFocus.typed<Boolean>().value = false
    }

    // TvShowsScreen onCategoryLongPress(categoryId, categoryName, fromRemote, nextFocusCategoryId).
    @JvmStatic
    fun onTvShowCategoryLongPress(
        categoryActionTarget: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>, navigationOwners: MutableState<*>,
        owner: NavigationOwner, rootRailHasFocus: MutableState<*>,
        categoryId: String, categoryName: String, fromRemote: Boolean, nextFocusCategoryId: String
    ) {
        // The name is non-null here, so only a blank name blocks the menu.
        if (categoryName.isBlank()) return
        tvShowBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.CATEGORY
        rootRailHasFocus.typed<Boolean>().value = false
        // categoryId is passed as it is, and a blank next id becomes null. For example, "" gives
        // null and "7" stays "7".
        openCategoryMenu(
            categoryActionTarget, navigationOwners, owner,
            CategoryActionTarget(CategoryActionKind.TV_SHOWS, categoryId, categoryName, nextFocusCategoryId.ifBlank { null }, fromRemote)
        )
    }

    // TvShowsScreen onCategoryCommitted.
    @JvmStatic
    fun onTvShowCategoryCommitted(tvShowBrowseFocusTarget: MutableState<*>) {
        // Committing moves only the browse target to POSTER. The restore and rail flags are left
        // unchanged, unlike onTvShowContentFocusEntered.
        tvShowBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.POSTER
    }

    // TvShowsScreen onContentFocusEntered.
    @JvmStatic
    fun onTvShowContentFocusEntered(
        tvShowBrowseFocusTarget: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>
    ) {
        // Entering the content sets POSTER, turns poster restore on and clears the rail flag.
        // onTvShowCategoryChanged is what sets restore back to false.
        tvShowBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.POSTER
        tvShowRestorePosterOnRequest.typed<Boolean>().value = true
        rootRailHasFocus.typed<Boolean>().value = false
    }

    // TvShowsScreen onSeriesFocused.
    @JvmStatic
    fun onSeriesFocused(
        selectedTvShowFocusSeriesId: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>,
        tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>, series: XtreamSeries
    ) {
        // Only the focused id is remembered here; selectedSeries is not written. The series id is
        // later restored by onSeriesSelected or reset by onTvShowCategoryChanged.
        selectedTvShowFocusSeriesId.typed<Int?>().value = series.seriesId
        tvShowBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.POSTER
        tvShowRestorePosterOnRequest.typed<Boolean>().value = true
        rootRailHasFocus.typed<Boolean>().value = false
    }

    // TvShowsScreen onShowNavigationRail.
    @JvmStatic
    fun onTvShowsShowNavigationRail(
        rootRailHasFocus: MutableState<*>, railFocusRequester: FocusRequester, contentRailHidden: MutableState<*>,
        tvShowRestorePosterOnRequest: MutableState<*>, rootFocusRequestId: MutableState<*>
    ) {
        // The sequence is the same as onMoviesShowNavigationRail, but it acts on the TV-shows
        // restore flag.
        contentRailHidden.typed<Boolean>().value = false
        tvShowRestorePosterOnRequest.typed<Boolean>().value = true
        rootRailHasFocus.typed<Boolean>().value = true
        rootFocusRequestId.typed<Int>().value += 1
        runCatching { railFocusRequester.requestFocus() }
    }

    // TvShowsScreen onSeriesSelected(series, fromContinueWatching, isRestricted): the series page
    // opens on the episode to resume (ResumeSeriesSelection); a restricted one loses its traces.
    @JvmStatic
    fun onSeriesSelected(
        scope: CoroutineScope, selectedSeries: MutableState<*>, selectedTvShowFocusSeriesId: MutableState<*>,
        selectedSeriesFromRestrictedCategory: MutableState<*>, selectedSeriesInitialSeasonNumber: MutableState<*>,
        selectedSeriesInitialEpisodeNumber: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>, context: Context,
        recentSeriesIds: MutableState<*>, navigationOwners: MutableState<*>, rootRailHasFocus: MutableState<*>,
        contentRailHidden: MutableState<*>, series: XtreamSeries, fromContinueWatching: Boolean, isRestricted: Boolean
    ) {
        // These writes happen at once. selectedSeries itself is not written here; it is handed to
        // ResumeSeriesSelection together with the season and episode holders inside the coroutine.
        selectedTvShowFocusSeriesId.typed<Int?>().value = series.seriesId
        selectedSeriesFromRestrictedCategory.typed<Boolean>().value = isRestricted
        tvShowRestorePosterOnRequest.typed<Boolean>().value = true
        rootRailHasFocus.typed<Boolean>().value = false
        // The rail is hidden while the series content is shown. onTvShowsShowNavigationRail and
        // closeSettingsToRail set contentRailHidden back to false.
        contentRailHidden.typed<Boolean>().value = true
        // TV_SHOWS_CONTENT becomes the Back owner before the coroutine starts.
        pushNavigationOwner(navigationOwners.typed(), NavigationOwner.TV_SHOWS_CONTENT)
        scope.launch {
            ResumeSeriesSelection(
                isRestricted, context, series, recentSeriesIds.typed(), selectedSeriesInitialSeasonNumber.typed(),
                selectedSeriesInitialEpisodeNumber.typed(), selectedSeries.typed()
            )()
        }
    }

    // MyListScreen onCategoryChanged.
    @JvmStatic
    fun onMyListCategoryChanged(myListCategory: MutableState<*>, category: MyListCategory) {
        // This is a plain write of the chosen category into the holder.
        myListCategory.typed<MyListCategory>().value = category
    }

    // MyListScreen onFocusTargetChanged.
    @JvmStatic
    fun onMyListFocusTargetChanged(myListFocusTarget: MutableState<*>, target: MyListFocusTarget) {
        myListFocusTarget.typed<MyListFocusTarget>().value = target
    }

    // MyListScreen onMovieSelected: the movie player opens for the saved movie.
    @JvmStatic
    fun onMyListMovieSelected(
        selectedMovie: MutableState<*>, isMoviePlaying: MutableState<*>, movie: XtreamMovie
    ) {
        // Only the movie and the playing flag are set: no focus id, no info reset, no owner push
        // and no recent record, unlike playMovie.
        selectedMovie.typed<XtreamMovie?>().value = movie
        isMoviePlaying.typed<Boolean>().value = true
    }
}

// Settings: back from a settings page to the rail.
fun closeSettingsToRail(
    showSettingsPanel: MutableState<*>, owner: NavigationOwner, context: Context, navigationOwners: MutableState<*>,
    rootFocusRequestId: MutableState<*>, rootRailHasFocus: MutableState<*>, contentRailHidden: MutableState<*>,
    state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
    state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>, state13: MutableState<*>, state14: MutableState<*>,
    state15: MutableState<*>, state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>, state19: MutableState<*>,
    state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>, state23: MutableState<*>,
    railFocusRequester: FocusRequester, state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
    state27: MutableState<*>, state28: MutableState<*>, state29: MutableState<*>, state30: MutableState<*>, state31: MutableState<*>
) {
    // The panel is closed and the owner popped first. Then comes the same rail sequence as
    // onMoviesShowNavigationRail: rail shown, flag true, counter up and a direct focus request.
    showSettingsPanel.typed<Boolean>().value = false
    popNavigationOwner(owner, navigationOwners.typed(), owner)
    contentRailHidden.typed<Boolean>().value = false
    rootRailHasFocus.typed<Boolean>().value = true
    rootFocusRequestId.typed<Int>().value += 1
    runCatching { railFocusRequester.requestFocus() }
}

// Settings Playlists page: "Add playlist" opens the add-playlist page over the settings.
fun openAddPlaylistFromSettings(
    showSettingsPanel: MutableState<*>, owner: NavigationOwner, context: Context, navigationOwners: MutableState<*>,
    playlistError: MutableState<*>, playlistUpdateMessage: MutableState<*>, state4: MutableState<*>,
    state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
    state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>, state13: MutableState<*>, state14: MutableState<*>,
    state15: MutableState<*>, state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>, state19: MutableState<*>,
    state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>, state23: MutableState<*>,
    requester: FocusRequester, state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
    state27: MutableState<*>, state28: MutableState<*>, state29: MutableState<*>, state30: MutableState<*>, state31: MutableState<*>,
    state32: MutableState<*>, state33: MutableState<*>
) {
    // Both texts are cleared, so the add-playlist page opens without a previous attempt's error or
    // update message. showSettingsPanel is not written.
    playlistError.typed<String>().value = ""
    playlistUpdateMessage.typed<String>().value = ""
    // The given owner is pushed for the add-playlist page. closeAddPlaylistToSettings pops it
    // again.
    pushNavigationOwner(navigationOwners.typed(), owner)
}

// Add-playlist page Back when it was opened from the settings: the settings page comes back.
fun closeAddPlaylistToSettings(
    showSettingsPanel: MutableState<*>, owner: NavigationOwner, context: Context, navigationOwners: MutableState<*>,
    playlistError: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>,
    state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
    state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>, state13: MutableState<*>, state14: MutableState<*>,
    state15: MutableState<*>, state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>, state19: MutableState<*>,
    state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>, state23: MutableState<*>,
    settingsFocusRequester: FocusRequester, state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
    state27: MutableState<*>, state28: MutableState<*>, state29: MutableState<*>, state30: MutableState<*>, state31: MutableState<*>,
    state32: MutableState<*>, state33: MutableState<*>
) {
    // Only the error is cleared here; the update message is kept.
    playlistError.typed<String>().value = ""
    popNavigationOwner(owner, navigationOwners.typed(), owner)
    // Comparing with == true treats null or any non-Boolean value as false. Settings focus is
    // therefore requested only when the panel flag holds true.
    if (showSettingsPanel.value == true) runCatching { settingsFocusRequester.requestFocus() }
}

// Category menu "Hide": the category leaves its section's list for the active playlist.
fun hideCategory(
    target: CategoryActionTarget, scope: CoroutineScope, context: Context, categoryActionTarget: MutableState<*>,
    hiddenLiveCategoriesByPlaylist: MutableState<*>, activePlaylistId: MutableState<*>, allLiveGuideGroups: List<*>,
    liveChannelsByGroupCache: Map<*, *>, channelGroups: MutableState<*>, allChannels: MutableState<*>, selectedGroup: MutableState<*>,
    liveChannelsByKeyCache: Map<*, *>, recentLiveChannelKeys: MutableState<*>, favouriteLiveChannelKeys: MutableState<*>,
    channels: MutableState<*>, hiddenMovieCategoriesByPlaylist: MutableState<*>, owner: NavigationOwner,
    selectedMovieCategoryId: MutableState<*>, selectedMovieFocusId: MutableState<*>, hiddenTvShowCategoriesByPlaylist: MutableState<*>,
    selectedTvShowCategoryId: MutableState<*>, selectedTvShowFocusSeriesId: MutableState<*>, navigationOwners: MutableState<*>,
    selectedGroupFocusRequestId: MutableState<*>, rootFocusRequestId: MutableState<*>, liveCategoryHasFocus: MutableState<*>,
    liveGuideHasFocus: MutableState<*>, liveProgramHasFocus: MutableState<*>, movieBrowseFocusTarget: MutableState<*>,
    tvShowBrowseFocusTarget: MutableState<*>, movieRestorePosterOnRequest: MutableState<*>,
    tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>, contentRailHidden: MutableState<*>,
    selectedSection: MutableState<*>
) {
    // The menu always closes first. If no playlist is active, the call returns after that and
    // nothing is hidden.
    closeCategoryMenu(categoryActionTarget, navigationOwners, owner)
    val playlistId = activePlaylistId.value as? String ?: return
    scope.launch {
        when (target.kind) {
            CategoryActionKind.LIVE_TV -> {
                // For live TV the category is stored with visibility false. The hidden map is then
                // read back from PlaylistSettings, visibility is applied again from the caches,
                // and the group list is asked to refocus.
                setLiveCategoryVisibility(
                    context, playlistId, target.name, false, hiddenLiveCategoriesByPlaylist.typed(), activePlaylistId.typed(),
                    allLiveGuideGroups as List<String>, liveChannelsByGroupCache as Map<String, List<Channel>>, channelGroups.typed(),
                    allChannels.typed(), selectedGroup.typed(), recentLiveChannelKeys.typed(),
                    liveChannelsByKeyCache as Map<String, Channel>, favouriteLiveChannelKeys.typed(), channels.typed()
                )
                // The holder is overwritten with the stored map before applyLiveCategoryVisibility
                // reads it. The visible groups and channels are therefore computed from what
                // storage now holds.
                hiddenLiveCategoriesByPlaylist.typed<Map<String, List<String>>>().value = PlaylistSettings.getHiddenLiveCategoriesByPlaylist(context)
                applyLiveCategoryVisibility(
                    allLiveGuideGroups, liveChannelsByGroupCache, channelGroups.typed(), allChannels.typed(),
                    hiddenLiveCategoriesByPlaylist.typed(), activePlaylistId.typed(), selectedGroup.typed(),
                    recentLiveChannelKeys.typed(), liveChannelsByKeyCache, favouriteLiveChannelKeys.typed(), channels.typed()
                )
                selectedGroupFocusRequestId.typed<Int>().value += 1
            }
            // Movies use the same enabled=false path that toggleMovieCategory uses when a category
            // is switched off on the manage page.
            CategoryActionKind.MOVIES -> updateMovieCategoryEnabled(
                context, playlistId, target.name, false, hiddenMovieCategoriesByPlaylist.typed(), activePlaylistId.typed(),
                selectedMovieCategoryId.typed(), selectedMovieFocusId.typed()
            )
            // TV shows likewise go through updateTvShowCategoryEnabled with false.
            CategoryActionKind.TV_SHOWS -> updateTvShowCategoryEnabled(
                context, playlistId, target.name, false, hiddenTvShowCategoriesByPlaylist.typed(), activePlaylistId.typed(),
                selectedTvShowCategoryId.typed(), selectedTvShowFocusSeriesId.typed()
            )
        }
        // The root counter is raised inside the coroutine, so it changes only after the branch's
        // storage work is done, whichever kind ran.
        rootFocusRequestId.typed<Int>().value += 1
    }
}

// Category menu "Restrict": the category asks for the parental PIN from now on.
fun restrictCategory(
    target: CategoryActionTarget, scope: CoroutineScope, context: Context, categoryActionTarget: MutableState<*>,
    activePlaylistId: MutableState<*>, restrictedLiveCategoriesByPlaylist: MutableState<*>,
    restrictedMovieCategoriesByPlaylist: MutableState<*>, restrictedTvShowCategoriesByPlaylist: MutableState<*>,
    selectedGroupFocusRequestId: MutableState<*>, rootFocusRequestId: MutableState<*>, liveCategoryHasFocus: MutableState<*>,
    liveGuideHasFocus: MutableState<*>, liveProgramHasFocus: MutableState<*>, liveRestrictedCategoryLockedFocus: MutableState<*>,
    movieBrowseFocusTarget: MutableState<*>, tvShowBrowseFocusTarget: MutableState<*>,
    movieRestorePosterOnRequest: MutableState<*>, tvShowRestorePosterOnRequest: MutableState<*>,
    navigationOwners: MutableState<*>, owner: NavigationOwner, rootRailHasFocus: MutableState<*>,
    contentRailHidden: MutableState<*>, selectedSection: MutableState<*>, selectedGroup: MutableState<*>,
    channelGroups: MutableState<*>, channels: MutableState<*>, allChannels: MutableState<*>,
    selectedMovieCategoryId: MutableState<*>, selectedMovieFocusId: MutableState<*>, selectedTvShowCategoryId: MutableState<*>,
    selectedTvShowFocusSeriesId: MutableState<*>, hiddenLiveCategoriesByPlaylist: MutableState<*>,
    hiddenMovieCategoriesByPlaylist: MutableState<*>, hiddenTvShowCategoriesByPlaylist: MutableState<*>,
    recentLiveChannelKeys: MutableState<*>, favouriteLiveChannelKeys: MutableState<*>
) {
    closeCategoryMenu(categoryActionTarget, navigationOwners, owner)
    val playlistId = activePlaylistId.value as? String ?: return
    // Destructuring picks both the store kind and the matching holder in one step. For example,
    // MOVIES gives (RestrictedCategoryKind.MOVIES, restrictedMovieCategoriesByPlaylist).
    val (kind, holder) = when (target.kind) {
        CategoryActionKind.LIVE_TV -> RestrictedCategoryKind.LIVE_TV to restrictedLiveCategoriesByPlaylist
        CategoryActionKind.MOVIES -> RestrictedCategoryKind.MOVIES to restrictedMovieCategoriesByPlaylist
        CategoryActionKind.TV_SHOWS -> RestrictedCategoryKind.TV_SHOWS to restrictedTvShowCategoriesByPlaylist
    }
    scope.launch {
        // true marks the name as restricted. The section's holder is replaced by the map the store
        // returns for this playlist.
        holder.typed<Map<String, List<String>>>().value = RestrictedCategoryStore.setRestricted(context, kind, playlistId, target.name, true)
        // Both focus counters are raised whichever kind was restricted, after the store call
        // returns.
        selectedGroupFocusRequestId.typed<Int>().value += 1
        rootFocusRequestId.typed<Int>().value += 1
    }
}

// Category menu dismissed: the section gets its focus back on the category.
fun dismissCategoryMenu(
    target: CategoryActionTarget, categoryActionTarget: MutableState<*>, owner: NavigationOwner, navigationOwners: MutableState<*>,
    selectedGroupFocusRequestId: MutableState<*>, liveCategoryHasFocus: MutableState<*>, movieBrowseFocusTarget: MutableState<*>,
    tvShowBrowseFocusTarget: MutableState<*>, rootFocusRequestId: MutableState<*>, liveGuideHasFocus: MutableState<*>,
    liveProgramHasFocus: MutableState<*>, movieRestorePosterOnRequest: MutableState<*>,
    tvShowRestorePosterOnRequest: MutableState<*>, rootRailHasFocus: MutableState<*>, contentRailHidden: MutableState<*>
) {
    // The menu always closes, and then focus goes back to the category side of the section named
    // by the target.
    closeCategoryMenu(categoryActionTarget, navigationOwners, owner)
    when (target.kind) {
        // Live TV uses its flag plus the group counter, while movies and TV shows set their browse
        // target to CATEGORY. The root counter below is raised in all three cases.
        CategoryActionKind.LIVE_TV -> {
            liveCategoryHasFocus.typed<Boolean>().value = true
            selectedGroupFocusRequestId.typed<Int>().value += 1
        }
        CategoryActionKind.MOVIES -> movieBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.CATEGORY
        CategoryActionKind.TV_SHOWS -> tvShowBrowseFocusTarget.typed<BrowseContentFocusTarget>().value = BrowseContentFocusTarget.CATEGORY
    }
    rootFocusRequestId.typed<Int>().value += 1
}

// Channel menu "Hide channel": the channel leaves the guide and the focus moves to its neighbour.
fun hideLiveChannel(
    channel: Channel, scope: CoroutineScope, liveChannelMenuTarget: MutableState<*>, hiddenLiveChannelKeys: MutableState<*>,
    allChannels: MutableState<*>, channels: MutableState<*>, context: Context, activePlaylistId: MutableState<*>,
    hiddenLiveChannels: MutableState<*>, navigationOwners: MutableState<*>, owner: NavigationOwner,
    liveChannelFocusRestoreKey: MutableState<*>, lastLiveContentChannelKey: MutableState<*>, lastLiveContentFocusTarget: MutableState<*>,
    liveCategoryHasFocus: MutableState<*>, liveGuideHasFocus: MutableState<*>, liveProgramHasFocus: MutableState<*>,
    liveRestoreIntoProgram: MutableState<*>, liveChannelFocusRestoreRequestId: MutableState<*>,
    liveChannelFocusRestorePending: MutableState<*>, selectedGroupFocusRequestId: MutableState<*>
) {
    // The menu target is cleared and the owner popped at once, before any storage work starts.
    liveChannelMenuTarget.typed<Channel?>().value = null
    popNavigationOwner(owner, navigationOwners.typed(), owner)
    val key = channel.storageKey()
    // The index is taken from the visible list before the removal and is -1 when the channel is
    // not in it. For example, hiding B from [A, B, C] gives 1, and after the filter index 1 names
    // C.
    val hiddenIndex = (channels.value as List<Channel>).indexOfFirst { it.storageKey() == key }
    scope.launch {
        // The stored key list and the saved details replace their holders with the lists returned.
        // The details fall back to an empty id when no playlist is active.
        hiddenLiveChannelKeys.typed<List<String>>().value = PlaylistSettings.hideLiveChannelKey(context, key)
        hiddenLiveChannels.typed<List<StoredHiddenLiveChannel>>().value = PlaylistSettings.saveHiddenLiveChannelDetails(
            context, activePlaylistId.value as? String ?: "", key, channel.name, channel.group
        )
        // filterNot removes every channel with that key, not just the first, from both the full
        // list and the visible list.
        allChannels.typed<List<Channel>>().value = (allChannels.value as List<Channel>).filterNot { it.storageKey() == key }
        channels.typed<List<Channel>>().value = (channels.value as List<Channel>).filterNot { it.storageKey() == key }
        // The pre-removal index, the shrunk channel list and the hidden channel are passed on
        // together with all the live focus holders.
        waitForChannelAndRestoreFocus(
            hiddenIndex, channels.typed(), channel, liveChannelFocusRestoreKey.typed(), lastLiveContentChannelKey.typed(),
            lastLiveContentFocusTarget.typed(), liveCategoryHasFocus.typed(), liveGuideHasFocus.typed(), liveProgramHasFocus.typed(),
            liveRestoreIntoProgram.typed(), liveChannelFocusRestoreRequestId.typed(), liveChannelFocusRestorePending.typed(),
            selectedGroupFocusRequestId.typed()
        )
    }
}

// Manage categories page "Refresh": the category lists are read again from the provider.
fun refreshCategoryLists(
    scope: CoroutineScope, context: Context, storedPlaylists: MutableState<*>, savedXtreamServer: MutableState<*>,
    savedXtreamUsername: MutableState<*>, activePlaylistId: MutableState<*>, isLoadingLiveCategories: MutableState<*>,
    isLoadingMovieCategories: MutableState<*>, isLoadingTvShowCategories: MutableState<*>, sourceLiveChannels: MutableState<*>,
    searchMovieCategories: MutableState<*>, searchSeriesCategories: MutableState<*>, restrictedLiveCategoriesByPlaylist: MutableState<*>,
    restrictedMovieCategoriesByPlaylist: MutableState<*>, restrictedTvShowCategoriesByPlaylist: MutableState<*>,
    storedLiveCategoriesByPlaylist: MutableState<*>, hiddenLiveCategoriesByPlaylist: MutableState<*>,
    storedMovieCategoriesByPlaylist: MutableState<*>, hiddenMovieCategoriesByPlaylist: MutableState<*>,
    storedTvShowCategoriesByPlaylist: MutableState<*>, hiddenTvShowCategoriesByPlaylist: MutableState<*>, hiddenLiveChannels: MutableState<*>
): Any = scope.launch {
    // The function's value is the launched Job, typed only as Any. The work itself is this single
    // call with every holder typed.
    refreshStoredLiveCategoryListsTask(
        context, storedPlaylists.typed(), savedXtreamServer.typed(), savedXtreamUsername.typed(), activePlaylistId.typed(),
        isLoadingLiveCategories.typed(), isLoadingMovieCategories.typed(), isLoadingTvShowCategories.typed(),
        sourceLiveChannels.typed(), searchMovieCategories.typed(), searchSeriesCategories.typed(),
        restrictedLiveCategoriesByPlaylist.typed(), restrictedMovieCategoriesByPlaylist.typed(),
        restrictedTvShowCategoriesByPlaylist.typed(), storedLiveCategoriesByPlaylist.typed(), hiddenLiveCategoriesByPlaylist.typed(),
        storedMovieCategoriesByPlaylist.typed(), hiddenMovieCategoriesByPlaylist.typed(), storedTvShowCategoriesByPlaylist.typed(),
        hiddenTvShowCategoriesByPlaylist.typed(), hiddenLiveChannels.typed()
    )
}

// Manage categories page: a live category switched on or off.
fun toggleLiveCategory(
    scope: CoroutineScope, hiddenLiveCategoriesByPlaylist: MutableState<*>, activePlaylistId: MutableState<*>,
    allLiveGuideGroups: List<String>, liveChannelsByGroupCache: Map<String, List<Channel>>, channelGroups: MutableState<*>,
    allChannels: MutableState<*>, selectedGroup: MutableState<*>, recentLiveChannelKeys: MutableState<*>,
    liveChannelsByKeyCache: Map<String, Channel>, favouriteLiveChannelKeys: MutableState<*>, channels: MutableState<*>,
    context: Context, playlistId: String?, categoryName: String?, enabled: Boolean
): Any = scope.launch {
    // A null playlist id or category name becomes "" through orEmpty. enabled is passed as it is,
    // and hideCategory uses the same call with false.
    setLiveCategoryVisibility(
        context, playlistId.orEmpty(), categoryName.orEmpty(), enabled, hiddenLiveCategoriesByPlaylist.typed(), activePlaylistId.typed(),
        allLiveGuideGroups, liveChannelsByGroupCache, channelGroups.typed(), allChannels.typed(), selectedGroup.typed(),
        recentLiveChannelKeys.typed(), liveChannelsByKeyCache, favouriteLiveChannelKeys.typed(), channels.typed()
    )
}

// Hidden channels page: one channel shown again.
fun unhideLiveChannel(
    scope: CoroutineScope, context: Context, hiddenLiveChannelKeys: MutableState<*>, hiddenLiveChannels: MutableState<*>,
    activePlaylistId: MutableState<*>, sourceLiveChannels: MutableState<*>, allChannels: MutableState<*>,
    hiddenLiveCategoriesByPlaylist: MutableState<*>, channelGroups: MutableState<*>, selectedGroup: MutableState<*>,
    recentLiveChannelKeys: MutableState<*>, favouriteLiveChannelKeys: MutableState<*>, channels: MutableState<*>,
    channelKey: String?, playlistId: String?
): Any = scope.launch {
    // Null arguments become "" here too, and the refresh receives every live holder it updates.
    unhideLiveChannelAndRefresh(
        context, channelKey.orEmpty(), playlistId.orEmpty(), hiddenLiveChannelKeys.typed(), hiddenLiveChannels.typed(),
        activePlaylistId.typed(), sourceLiveChannels.typed(), allChannels.typed(), hiddenLiveCategoriesByPlaylist.typed(),
        channelGroups.typed(), selectedGroup.typed(), recentLiveChannelKeys.typed(), favouriteLiveChannelKeys.typed(), channels.typed()
    )
}

// Manage categories page: a movie category switched on or off.
fun toggleMovieCategory(
    scope: CoroutineScope, context: Context, hiddenMovieCategoriesByPlaylist: MutableState<*>, activePlaylistId: MutableState<*>,
    selectedMovieCategoryId: MutableState<*>, selectedMovieFocusId: MutableState<*>,
    playlistId: String?, categoryName: String?, enabled: Boolean
): Any = scope.launch {
    // The pattern matches toggleLiveCategory, with the movie selection holders passed along.
    updateMovieCategoryEnabled(
        context, playlistId.orEmpty(), categoryName.orEmpty(), enabled, hiddenMovieCategoriesByPlaylist.typed(),
        activePlaylistId.typed(), selectedMovieCategoryId.typed(), selectedMovieFocusId.typed()
    )
}

// Manage categories page: a TV show category switched on or off.
fun toggleTvShowCategory(
    scope: CoroutineScope, context: Context, hiddenTvShowCategoriesByPlaylist: MutableState<*>, activePlaylistId: MutableState<*>,
    selectedTvShowCategoryId: MutableState<*>, selectedTvShowFocusSeriesId: MutableState<*>,
    playlistId: String?, categoryName: String?, enabled: Boolean
): Any = scope.launch {
    // The pattern matches toggleMovieCategory, with the TV-shows selection holders.
    updateTvShowCategoryEnabled(
        context, playlistId.orEmpty(), categoryName.orEmpty(), enabled, hiddenTvShowCategoriesByPlaylist.typed(),
        activePlaylistId.typed(), selectedTvShowCategoryId.typed(), selectedTvShowFocusSeriesId.typed()
    )
}

// Restricted categories page: a restriction removed.
fun unrestrictCategory(
    scope: CoroutineScope, context: Context, restrictedLiveCategoriesByPlaylist: MutableState<*>, activePlaylistId: MutableState<*>,
    liveRestrictedCategoryLockedFocus: MutableState<*>, restrictedMovieCategoriesByPlaylist: MutableState<*>,
    restrictedTvShowCategoriesByPlaylist: MutableState<*>, kind: RestrictedCategoryKind?, playlistId: String?, categoryName: String?
): Any = scope.launch {
    // A null kind only ends the launched coroutine, so the returned Job completes without changing
    // anything.
    if (kind == null) return@launch
    // The change goes through applyRestrictedCategoryChange with all three restricted maps, rather
    // than through the store call that restrictCategory makes.
    applyRestrictedCategoryChange(
        kind, context, playlistId.orEmpty(), categoryName.orEmpty(), restrictedLiveCategoriesByPlaylist.typed(),
        activePlaylistId.typed(), liveRestrictedCategoryLockedFocus.typed(), restrictedMovieCategoriesByPlaylist.typed(),
        restrictedTvShowCategoriesByPlaylist.typed()
    )
}
