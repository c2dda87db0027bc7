/*
 * The state helpers that BrariRenApp owns and that the playlist, category and hidden-channel
 * functions call with its holders: reloading the stored playlists and category maps, activating
 * one stored playlist (login or M3U download, channel lists, catalogs reset), updating every
 * stored playlist, resetting the Xtream catalog cache, refreshing the stored live category lists,
 * applying the hidden live categories, and popping an owner from the navigation stack. Each
 * writes the caller's MutableState holders in place; IO runs in the stores and the provider APIs.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A channel group named exactly like one of these three constants goes to the matching special
 * branch of channelsForLiveGroup instead of being filtered by group.
 */
internal const val FAVOURITES_GROUP = "Favourites"
internal const val RECENTLY_WATCHED_GROUP = "Recently Watched"
internal const val ALL_CHANNELS_GROUP = "All channels"

/**
 * Builds the key that favourites, recents, hidden channels and the last channel are stored under.
 * A channel with streamId 42 gets "stream:42", which stays the same when the provider changes the
 * stream URL. A channel without a stream id falls back to its stream URL.
 */
internal fun Channel.storageKey(): String = streamId?.let { "stream:$it" } ?: streamUrl

/**
 * The result starts with virtualGuideGroups, unfiltered, because the call binds tighter than the
 * plus. After them come the non-blank channel groups in the order they first appear, without
 * duplicates, skipping groups hidden for the active playlist. Hidden names match regardless of
 * case. Example: hidden ["news"] and channel groups News, Sports, blank, Sports give
 * virtualGuideGroups followed by just Sports.
 */
internal fun visibleGuideGroups(
    hiddenLiveCategoriesByPlaylist: Map<String, List<String>>,
    activePlaylistId: String?,
    channels: List<Channel>
): List<String> {
    // A playlist with no entry in the map has no hidden groups, so every non-blank group is
    // listed.
    val hidden = hiddenLiveCategoriesByPlaylist[activePlaylistId.orEmpty()].orEmpty()
    return virtualGuideGroups + channels.map { it.group }
        .filter { group -> group.isNotBlank() && hidden.none { it.equals(group, ignoreCase = true) } }
        .distinct()
}

/**
 * Favourites and Recently Watched keep their stored order (Recently Watched as many as the
 * appearance's Recent channels); every other group lists its channels in playlist order or
 * alphabetically (channel sorting), favourites first while Show favourite channels first is on.
 */
internal fun channelsForLiveGroup(
    selectedGroup: String?,
    allChannels: List<Channel>,
    recentKeys: List<String>,
    favouriteKeys: List<String>,
    appearance: AppearanceSettings = AppearanceSettings()
): List<Channel> {
    // Lookup table used to turn stored keys back into channels. If two channels share a key, the
    // later one wins. Stored keys that match no channel in allChannels are dropped by mapNotNull,
    // so favourites or recents of channels that are hidden or gone never appear.
    val byKey = allChannels.associateBy { it.storageKey() }
    // A null selection and All channels both fall into the else branch and match every channel.
    // Any other name keeps only the channels whose group equals it exactly.
    return when (selectedGroup) {
        // Favourites keep the order of the stored key list, with no limit on their number.
        FAVOURITES_GROUP -> favouriteKeys.mapNotNull { byKey[it] }
        // The count limit is applied to the stored keys before they are resolved. Example: with a
        // limit of 10, if 3 of the first 10 keys match no current channel, only 7 channels show,
        // even when older recents further down would still resolve.
        RECENTLY_WATCHED_GROUP -> recentKeys.take(appearance.playerRecentChannelsCount).mapNotNull { byKey[it] }
        else -> allChannels
            .filter { selectedGroup == null || selectedGroup == ALL_CHANNELS_GROUP || it.group == selectedGroup }
            .let { if (appearance.channelSorting == "Alphabetically") it.sortedBy { channel -> channelDisplayName(channel.name).lowercase() } else it }
            .let { if (appearance.showFavoriteChannelsFirst) it.sortedWith(FavouriteChannelComparator(mutableStateOf(favouriteKeys.toSet()))) else it }
    }
}

/**
 * Replaces every holder with what the stores return, without merging. Any in-memory change not yet
 * written to a store is overwritten. Callers run it after their own writes so the screens show the
 * persisted state.
 */
internal suspend fun reloadStoredPlaylistState(
    context: Context,
    storedPlaylists: MutableState<List<StoredPlaylist>>,
    activePlaylistId: MutableState<String>,
    storedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveChannels: MutableState<List<StoredHiddenLiveChannel>>
) {
    storedPlaylists.value = PlaylistSettings.getStoredPlaylists(context)
    activePlaylistId.value = PlaylistSettings.getActivePlaylistId(context)
    storedLiveCategoriesByPlaylist.value = PlaylistSettings.getStoredLiveCategoriesByPlaylist(context)
    hiddenLiveCategoriesByPlaylist.value = PlaylistSettings.getHiddenLiveCategoriesByPlaylist(context)
    restrictedLiveCategoriesByPlaylist.value = RestrictedCategoryStore.getLiveByPlaylist(context)
    storedMovieCategoriesByPlaylist.value = PlaylistSettings.getStoredMovieCategoriesByPlaylist(context)
    hiddenMovieCategoriesByPlaylist.value = PlaylistSettings.getHiddenMovieCategoriesByPlaylist(context)
    restrictedMovieCategoriesByPlaylist.value = RestrictedCategoryStore.getMoviesByPlaylist(context)
    storedTvShowCategoriesByPlaylist.value = PlaylistSettings.getStoredTvShowCategoriesByPlaylist(context)
    hiddenTvShowCategoriesByPlaylist.value = PlaylistSettings.getHiddenTvShowCategoriesByPlaylist(context)
    restrictedTvShowCategoriesByPlaylist.value = RestrictedCategoryStore.getTvShowsByPlaylist(context)
    hiddenLiveChannels.value = PlaylistSettings.getHiddenLiveChannels(context)
}

/** Empties the movie and series catalogs and search caches, so the screens load them again for the new source. */
internal fun resetXtreamCatalogCache(
    scope: CoroutineScope,
    catalogLoadVersion: MutableState<Int>,
    movieCategoryListState: LazyListState,
    moviePosterGridState: LazyGridState,
    tvShowCategoryListState: LazyListState,
    tvShowPosterGridState: LazyGridState,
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
    // Incremented on every reset, so the value changes on each call even when all the lists below
    // were already empty.
    catalogLoadVersion.value += 1
    searchMoviesCache.value = emptyList()
    searchSeriesCache.value = emptyList()
    searchMovieCategories.value = emptyList()
    searchSeriesCategories.value = emptyList()
    movieCatalogReady.value = false
    seriesCatalogReady.value = false
    movieCatalogError.value = ""
    seriesCatalogError.value = ""
    searchCatalogLoaded.value = false
    searchCatalogLoading.value = false
    searchCatalogError.value = ""
    // The scrolls run in a launched coroutine because scrollToItem suspends and this function does
    // not. All four scrolls share one runCatching: any exception is swallowed, and a failure in
    // one scroll skips the scrolls after it.
    scope.launch {
        runCatching {
            movieCategoryListState.scrollToItem(0)
            moviePosterGridState.scrollToItem(0)
            tvShowCategoryListState.scrollToItem(0)
            tvShowPosterGridState.scrollToItem(0)
        }
    }
}

/** Removes the last entry of owner from the stack; current is the owner Back was handled for. */
internal fun popNavigationOwner(
    current: NavigationOwner,
    navigationOwners: MutableState<List<NavigationOwner>>,
    owner: NavigationOwner
) {
    // Uses lastIndexOf, so only the newest entry equal to owner is removed and earlier copies
    // stay. Example: [A, B, A] with owner A gives [A, B]. An owner that is not on the stack leaves
    // it unchanged.
    val index = navigationOwners.value.lastIndexOf(if (current == owner) current else owner)
    // filterIndexed builds a new list, so assigning it gives the holder a new value that its
    // readers observe.
    if (index >= 0) navigationOwners.value = navigationOwners.value.filterIndexed { i, _ -> i != index }
}

/**
 * Recomputes the shown groups and channels from the per-group cache after a category was hidden or
 * shown. A selected group that is no longer listed falls back to All channels.
 */
internal fun applyLiveCategoryVisibility(
    allLiveGuideGroups: List<String>,
    liveChannelsByGroupCache: Map<String, List<Channel>>,
    channelGroups: MutableState<List<String>>,
    allChannels: MutableState<List<Channel>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    activePlaylistId: MutableState<String>,
    selectedGroup: MutableState<String>,
    recentLiveChannelKeys: MutableState<List<String>>,
    liveChannelsByKeyCache: Map<String, Channel>,
    favouriteLiveChannelKeys: MutableState<List<String>>,
    channels: MutableState<List<Channel>>
) {
    // Hidden names are looked up under the active playlist id exactly as stored.
    val hidden = hiddenLiveCategoriesByPlaylist.value[activePlaylistId.value].orEmpty()
    // Channels are gathered group by group in the order of allLiveGuideGroups, not in the
    // playlist's own channel order. A group with no cache entry contributes nothing. This filter
    // works on categories only.
    val visible = allLiveGuideGroups
        .filter { group -> hidden.none { it.equals(group, ignoreCase = true) } }
        .flatMap { liveChannelsByGroupCache[it].orEmpty() }
    allChannels.value = visible
    // Derived from the already filtered channels, so a group that is now hidden also leaves the
    // group list.
    channelGroups.value = visibleGuideGroups(hiddenLiveCategoriesByPlaylist.value, activePlaylistId.value, visible)
    // The fallback has to come before the channel list is built so that the list matches the final
    // selection. Example: hiding the selected Sports group switches the guide to All channels.
    if (selectedGroup.value !in channelGroups.value) selectedGroup.value = ALL_CHANNELS_GROUP
    // No appearance is passed, so the default AppearanceSettings decide the recents limit, the
    // sorting and the favourites-first order here.
    channels.value = channelsForLiveGroup(
        selectedGroup = selectedGroup.value,
        allChannels = visible,
        recentKeys = recentLiveChannelKeys.value,
        favouriteKeys = favouriteLiveChannelKeys.value
    )
}

/** Loads the live channels of one playlist: the Xtream login and streams, or the M3U download. */
private suspend fun loadPlaylistChannels(playlist: StoredPlaylist): Result<Pair<XtreamLogin?, List<Channel>>> =
    if (playlist.type == StoredPlaylistType.XTREAM) {
        // Inside mapCatching, getOrThrow turns a failed category or channel request into a failed
        // result for the whole load, just like a failed login.
        XtreamApi.authenticate(playlist.serverUrl, playlist.username, playlist.password).mapCatching { login ->
            val names = XtreamApi.getLiveCategories(login.session).getOrThrow().associate { it.id to it.name }
            // When the provider gives no channel number, the 1-based position is used. For
            // example, the first stream without a number becomes 1.
            login to XtreamApi.getLiveChannels(login.session).getOrThrow().mapIndexed { index, live ->
                Channel(
                    number = live.number ?: (index + 1), name = live.name, group = names[live.categoryId].orEmpty(),
                    currentProgram = "", nextProgram = "", description = "", programs = emptyList(),
                    streamUrl = live.streamUrl, streamId = live.streamId, logoUrl = live.logoUrl, epgChannelId = live.epgChannelId
                )
            }
        }
    } else {
        // M3U playlists have no login, so the pair carries null. activateStoredPlaylist relies on
        // that null to tell M3U from Xtream.
        PlaylistLoader.load(playlist.m3uUrl).map { loaded ->
            null to loaded.map { m3u ->
                Channel(
                    number = m3u.number, name = m3u.name, group = m3u.group, currentProgram = "", nextProgram = "",
                    description = "", programs = emptyList(), streamUrl = m3u.url, logoUrl = m3u.logo,
                    epgChannelId = m3u.tvgId
                )
            }
        }
    }

/**
 * Makes playlist the active source. On a failed login or download the error text of the result
 * goes to playlistError and false comes back, leaving the previous source in place. On success
 * the saved source, the live lists (hidden channels left out, favourites and recents restored),
 * the selected group and channel and the catalogs are rebuilt, and the playlist is stored as
 * active with its content counts.
 */
internal suspend fun activateStoredPlaylist(
    context: Context,
    playlistError: MutableState<String>,
    isPlaylistLoading: MutableState<Boolean>,
    savedPlaylistUrl: MutableState<String>,
    savedXtreamServer: MutableState<String>,
    savedXtreamUsername: MutableState<String>,
    savedXtreamPassword: MutableState<String>,
    activePlaylistId: MutableState<String>,
    storedPlaylists: MutableState<List<StoredPlaylist>>,
    storedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveChannels: MutableState<List<StoredHiddenLiveChannel>>,
    sourceLiveChannels: MutableState<List<Channel>>,
    hiddenLiveChannelKeys: MutableState<List<String>>,
    allChannels: MutableState<List<Channel>>,
    channelGroups: MutableState<List<String>>,
    recentLiveChannelKeys: MutableState<List<String>>,
    favouriteLiveChannelKeys: MutableState<List<String>>,
    lastLiveChannelKey: MutableState<String>,
    selectedGroup: MutableState<String>,
    channels: MutableState<List<Channel>>,
    selectedChannel: MutableState<Channel?>,
    hasPreviewSelection: MutableState<Boolean>,
    playlistReady: MutableState<Boolean>,
    contentRailHidden: MutableState<Boolean>,
    rootRailHasFocus: MutableState<Boolean>,
    rootFocusRequestId: MutableState<Int>,
    selectedGroupFocusRequestId: MutableState<Int>,
    liveCategoryHasFocus: MutableState<Boolean>,
    liveGuideHasFocus: MutableState<Boolean>,
    liveProgramHasFocus: MutableState<Boolean>,
    liveRestoreIntoProgram: MutableState<Boolean>,
    liveChannelFocusRestoreKey: MutableState<String>,
    lastLiveContentChannelKey: MutableState<String>,
    lastLiveContentFocusTarget: MutableState<LiveContentFocusTarget>,
    liveChannelFocusRestorePending: MutableState<Boolean>,
    liveChannelFocusRestoreRequestId: MutableState<Int>,
    player: MutableState<ExoPlayer?>,
    xtreamSession: MutableState<XtreamSession?>,
    scope: CoroutineScope,
    catalogLoadVersion: MutableState<Int>,
    movieCategoryListState: LazyListState,
    moviePosterGridState: LazyGridState,
    tvShowCategoryListState: LazyListState,
    tvShowPosterGridState: LazyGridState,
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
    searchCatalogError: MutableState<String>,
    selectedMovie: MutableState<XtreamMovie?>,
    selectedMovieInfo: MutableState<XtreamMovieInfo?>,
    isMoviePlaying: MutableState<Boolean>,
    selectedMovieCategoryId: MutableState<String?>,
    selectedMovieFocusId: MutableState<Int?>,
    selectedSeries: MutableState<XtreamSeries?>,
    selectedTvShowCategoryId: MutableState<String?>,
    selectedTvShowFocusSeriesId: MutableState<Int?>,
    selectedSeriesEpisode: MutableState<SeriesEpisodePlayback?>,
    isSeriesEpisodePlaying: MutableState<Boolean>,
    selectedSection: MutableState<AppSection?>,
    movieBrowseFocusTarget: MutableState<BrowseContentFocusTarget>,
    movieRestorePosterOnRequest: MutableState<Boolean>,
    tvShowBrowseFocusTarget: MutableState<BrowseContentFocusTarget>,
    tvShowRestorePosterOnRequest: MutableState<Boolean>,
    navigationOwners: MutableState<List<NavigationOwner>>,
    rootDrawerOpen: MutableState<Boolean>,
    playlist: StoredPlaylist
): Boolean {
    // The error is cleared before the load so a message from an earlier attempt does not stay up
    // while this one runs.
    isPlaylistLoading.value = true
    playlistError.value = ""
    val loaded = loadPlaylistChannels(playlist)
    isPlaylistLoading.value = false
    // The return inside getOrElse leaves activateStoredPlaylist with false. Nothing below runs, so
    // the stored active id, saved credentials, session and player stay as they were.
    val (login, source) = loaded.getOrElse { error ->
        playlistError.value = error.message ?: "Unable to load ${playlist.name}."
        return false
    }
    // The store is written first. The activePlaylistId holder still holds the previous id until
    // the reload further down reads the stored state back.
    PlaylistSettings.setActivePlaylistId(context, playlist.id)
    savedPlaylistUrl.value = playlist.m3uUrl
    savedXtreamServer.value = playlist.serverUrl
    savedXtreamUsername.value = playlist.username
    savedXtreamPassword.value = playlist.password
    // An M3U activation stores a null session here, replacing the session of a previously active
    // Xtream playlist.
    xtreamSession.value = login?.session
    // Stops what the current player is playing but keeps the player itself. The old stream would
    // otherwise keep playing over the new source.
    player.value?.stop()
    // Checked while the holder still has the previous id. The live categories are saved when
    // switching to another playlist, or when none are stored for this one. Example: reactivating
    // the same playlist whose category list is already stored keeps that list.
    if (activePlaylistId.value != playlist.id || storedLiveCategoriesByPlaylist.value[playlist.id].isNullOrEmpty()) {
        // Blank group names are dropped, and each name is kept once, in order of first appearance.
        PlaylistSettings.saveLiveCategoriesForPlaylist(context, playlist.id, source.map { it.group }.filter { it.isNotBlank() }.distinct())
    }
    // The Playlists page shows the counts from the first activation on: an M3U playlist its
    // channels, an Xtream playlist its channels, movies and TV shows with the account's expiry,
    // counted by refreshPlaylistCounts from the channels just loaded, which then reloads the stored
    // state itself (a failed count leaves the activation as it is, and the reload runs here). Both
    // come before that reload, so no later reload of the restrictions can overwrite a change the
    // user makes meanwhile.
    if (login == null) PlaylistSettings.updatePlaylistContentCounts(context, playlist.id, channelCount = source.size)
    // The && short-circuits, so refreshPlaylistCounts runs only for Xtream. A thrown exception is
    // caught and turns the flag false. In both the M3U and failure cases, the reload below takes
    // over.
    val countedAndReloaded = login != null && runCatching {
        refreshPlaylistCounts(
            login, context, playlist.id, Result.success(source), storedPlaylists, activePlaylistId,
            storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist, restrictedLiveCategoriesByPlaylist,
            storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist, restrictedMovieCategoriesByPlaylist,
            storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist,
            hiddenLiveChannels
        )
    }.isSuccess
    // The reload reads back the active id written above, along with the other stored lists and
    // maps.
    if (!countedAndReloaded) reloadStoredPlaylistState(
        context, storedPlaylists, activePlaylistId, storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels
    )
    // These four are read without a playlist id and are loaded after the reload, so they reflect
    // the stores at this point.
    hiddenLiveChannelKeys.value = PlaylistSettings.getHiddenLiveChannelKeys(context)
    recentLiveChannelKeys.value = PlaylistSettings.getRecentLiveChannelKeys(context)
    favouriteLiveChannelKeys.value = PlaylistSettings.getFavouriteLiveChannelKeys(context)
    lastLiveChannelKey.value = PlaylistSettings.getLastLiveChannelKey(context)
    // The unfiltered channel list is kept so refreshStoredLiveCategoryLists can rebuild the
    // category list from every channel, including hidden ones.
    sourceLiveChannels.value = source
    val hiddenGroups = hiddenLiveCategoriesByPlaylist.value[playlist.id].orEmpty()
    // Removes individually hidden channels by key and channels of hidden groups. Group names must
    // match exactly here, while visibleGuideGroups ignores case.
    allChannels.value = source.filter { it.storageKey() !in hiddenLiveChannelKeys.value && it.group !in hiddenGroups }
    channelGroups.value = visibleGuideGroups(hiddenLiveCategoriesByPlaylist.value, playlist.id, allChannels.value)
    // A previously selected group that this playlist does not list falls back to All channels
    // before the channel list is built.
    if (selectedGroup.value !in channelGroups.value) selectedGroup.value = ALL_CHANNELS_GROUP
    channels.value = channelsForLiveGroup(selectedGroup.value, allChannels.value, recentLiveChannelKeys.value, favouriteLiveChannelKeys.value)
    // The last watched channel is searched for in all visible channels, not just the shown group,
    // so the selection can lie outside it. If it is missing, the first channel of the shown group
    // is used. With no channels at all the selection is null.
    selectedChannel.value = allChannels.value.firstOrNull { it.storageKey() == lastLiveChannelKey.value } ?: channels.value.firstOrNull()
    hasPreviewSelection.value = false
    // Empty when nothing is selected, and mirrored into the last content key so focus restoring
    // starts from the selected channel.
    liveChannelFocusRestoreKey.value = selectedChannel.value?.storageKey().orEmpty()
    lastLiveContentChannelKey.value = liveChannelFocusRestoreKey.value
    // Focus in the live screen is reset to the category column, and every live focus flag is
    // cleared.
    lastLiveContentFocusTarget.value = LiveContentFocusTarget.CATEGORY
    liveCategoryHasFocus.value = false
    liveGuideHasFocus.value = false
    liveProgramHasFocus.value = false
    liveRestoreIntoProgram.value = false
    liveChannelFocusRestorePending.value = false
    // Request ids are incremented, not set, so observers see a new value even when the same
    // channel or group is requested again.
    liveChannelFocusRestoreRequestId.value += 1
    selectedGroupFocusRequestId.value += 1
    // Movie and series catalogs belong to the previous source, so they are emptied and the lists
    // scrolled back to the top.
    resetXtreamCatalogCache(
        scope, catalogLoadVersion, movieCategoryListState, moviePosterGridState, tvShowCategoryListState,
        tvShowPosterGridState, searchMoviesCache, searchSeriesCache, searchMovieCategories, searchSeriesCategories,
        movieCatalogReady, seriesCatalogReady, movieCatalogError, seriesCatalogError, searchCatalogLoaded,
        searchCatalogLoading, searchCatalogError
    )
    // Movie and series selections and playback flags are cleared because their ids and categories
    // came from the previous provider.
    selectedMovie.value = null
    selectedMovieInfo.value = null
    isMoviePlaying.value = false
    selectedMovieCategoryId.value = null
    selectedMovieFocusId.value = null
    selectedSeries.value = null
    selectedTvShowCategoryId.value = null
    selectedTvShowFocusSeriesId.value = null
    selectedSeriesEpisode.value = null
    isSeriesEpisodePlaying.value = false
    movieBrowseFocusTarget.value = BrowseContentFocusTarget.CATEGORY
    movieRestorePosterOnRequest.value = false
    tvShowBrowseFocusTarget.value = BrowseContentFocusTarget.CATEGORY
    tvShowRestorePosterOnRequest.value = false
    // A section that is already chosen is kept. Only the first activation applies the startup
    // category. Its enum name must match an AppSection constant, or valueOf throws.
    if (selectedSection.value == null) {
        selectedSection.value = AppSection.valueOf(DefaultStartupCategorySettingsStore.get(context).name)
    }
    // Keeps only the settings entries of the stack, in their order, so no screen of the old source
    // stays open.
    navigationOwners.value = navigationOwners.value.filter { it == NavigationOwner.SETTINGS }
    rootDrawerOpen.value = false
    contentRailHidden.value = false
    rootRailHasFocus.value = true
    rootFocusRequestId.value += 1
    // Set last, after every list and focus holder has been filled for the new source.
    playlistReady.value = true
    return true
}

/**
 * Reloads the live, movie and TV show category lists of the active playlist from its provider
 * (the live ones from its loaded channels), stores them per playlist with the provider's
 * restrictions, and reloads the playlist state.
 */
internal suspend fun refreshStoredLiveCategoryLists(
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
) {
    // Works on the active playlist only. Without a matching stored playlist it returns before
    // touching any loading flag.
    val playlistId = activePlaylistId.value
    val playlist = storedPlaylists.value.firstOrNull { it.id == playlistId } ?: return
    isLoadingLiveCategories.value = true
    // Rebuilt from the channels loaded at activation, without a network call. Unlike activation,
    // blank group names are not filtered out here.
    PlaylistSettings.saveLiveCategoriesForPlaylist(context, playlistId, sourceLiveChannels.value.map { it.group }.distinct())
    isLoadingLiveCategories.value = false
    // Movie and TV show categories are only fetched for Xtream playlists with a saved server.
    if (playlist.type == StoredPlaylistType.XTREAM && savedXtreamServer.value.isNotBlank()) {
        // Server and username come from the saved holders, while the password comes from the
        // stored playlist.
        val session = XtreamSession(savedXtreamServer.value, savedXtreamUsername.value, playlist.password)
        isLoadingMovieCategories.value = true
        // Only a successful request updates anything. On failure, the previous categories and
        // restrictions stay and the loading flag is still cleared.
        XtreamApi.getMovieCategories(session).onSuccess { categories ->
            searchMovieCategories.value = categories
            // The all-category entry stays in the search list but is left out of the stored names.
            PlaylistSettings.saveMovieCategoriesForPlaylist(context, playlistId, categories.filterNot { it.isAll }.map { it.name })
            // The restrictions are synced with the categories the provider returned, and the
            // holder takes the result.
            restrictedMovieCategoriesByPlaylist.value = RestrictedCategoryStore.syncProviderCategories(context, RestrictedCategoryKind.MOVIES, playlistId, categories)
        }
        isLoadingMovieCategories.value = false
        isLoadingTvShowCategories.value = true
        // Runs after the movie request has finished, so the two requests are sequential.
        XtreamApi.getSeriesCategories(session).onSuccess { categories ->
            searchSeriesCategories.value = categories
            PlaylistSettings.saveTvShowCategoriesForPlaylist(context, playlistId, categories.filterNot { it.isAll }.map { it.name })
            restrictedTvShowCategoriesByPlaylist.value = RestrictedCategoryStore.syncProviderCategories(context, RestrictedCategoryKind.TV_SHOWS, playlistId, categories)
        }
        isLoadingTvShowCategories.value = false
    }
    // Reassigns every holder from the stores, including the restrictions just synced, so the
    // screens show what was saved.
    reloadStoredPlaylistState(
        context, storedPlaylists, activePlaylistId, storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels
    )
}

/**
 * Logs in to every enabled Xtream playlist again and saves its content counts and expiry date,
 * then reactivates the active playlist so its channels and catalogs are fresh. The outcome is
 * reported in playlistUpdateMessage.
 */
internal suspend fun updateAllStoredPlaylists(
    storedPlaylists: MutableState<List<StoredPlaylist>>,
    playlistUpdateMessage: MutableState<String>,
    isUpdatingPlaylists: MutableState<Boolean>,
    context: Context,
    activePlaylistId: MutableState<String>,
    storedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedLiveCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedMovieCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    storedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    restrictedTvShowCategoriesByPlaylist: MutableState<Map<String, List<String>>>,
    hiddenLiveChannels: MutableState<List<StoredHiddenLiveChannel>>,
    playlistError: MutableState<String>,
    isPlaylistLoading: MutableState<Boolean>,
    savedPlaylistUrl: MutableState<String>,
    savedXtreamServer: MutableState<String>,
    savedXtreamUsername: MutableState<String>,
    savedXtreamPassword: MutableState<String>,
    sourceLiveChannels: MutableState<List<Channel>>,
    hiddenLiveChannelKeys: MutableState<List<String>>,
    allChannels: MutableState<List<Channel>>,
    channelGroups: MutableState<List<String>>,
    recentLiveChannelKeys: MutableState<List<String>>,
    favouriteLiveChannelKeys: MutableState<List<String>>,
    lastLiveChannelKey: MutableState<String>,
    selectedGroup: MutableState<String>,
    channels: MutableState<List<Channel>>,
    selectedChannel: MutableState<Channel?>,
    hasPreviewSelection: MutableState<Boolean>,
    playlistReady: MutableState<Boolean>,
    contentRailHidden: MutableState<Boolean>,
    rootRailHasFocus: MutableState<Boolean>,
    rootFocusRequestId: MutableState<Int>,
    selectedGroupFocusRequestId: MutableState<Int>,
    liveCategoryHasFocus: MutableState<Boolean>,
    liveGuideHasFocus: MutableState<Boolean>,
    liveProgramHasFocus: MutableState<Boolean>,
    liveRestoreIntoProgram: MutableState<Boolean>,
    liveChannelFocusRestoreKey: MutableState<String>,
    lastLiveContentChannelKey: MutableState<String>,
    lastLiveContentFocusTarget: MutableState<LiveContentFocusTarget>,
    liveChannelFocusRestorePending: MutableState<Boolean>,
    liveChannelFocusRestoreRequestId: MutableState<Int>,
    player: MutableState<ExoPlayer?>,
    xtreamSession: MutableState<XtreamSession?>,
    scope: CoroutineScope,
    catalogLoadVersion: MutableState<Int>,
    movieCategoryListState: LazyListState,
    moviePosterGridState: LazyGridState,
    tvShowCategoryListState: LazyListState,
    tvShowPosterGridState: LazyGridState,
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
    searchCatalogError: MutableState<String>,
    selectedMovie: MutableState<XtreamMovie?>,
    selectedMovieInfo: MutableState<XtreamMovieInfo?>,
    isMoviePlaying: MutableState<Boolean>,
    selectedMovieCategoryId: MutableState<String?>,
    selectedMovieFocusId: MutableState<Int?>,
    selectedSeries: MutableState<XtreamSeries?>,
    selectedTvShowCategoryId: MutableState<String?>,
    selectedTvShowFocusSeriesId: MutableState<Int?>,
    selectedSeriesEpisode: MutableState<SeriesEpisodePlayback?>,
    isSeriesEpisodePlaying: MutableState<Boolean>,
    selectedSection: MutableState<AppSection?>,
    movieBrowseFocusTarget: MutableState<BrowseContentFocusTarget>,
    movieRestorePosterOnRequest: MutableState<Boolean>,
    tvShowBrowseFocusTarget: MutableState<BrowseContentFocusTarget>,
    tvShowRestorePosterOnRequest: MutableState<Boolean>,
    navigationOwners: MutableState<List<NavigationOwner>>,
    rootDrawerOpen: MutableState<Boolean>
) {
    // A second call while an update is running returns at once without changing the message.
    if (isUpdatingPlaylists.value) return
    isUpdatingPlaylists.value = true
    playlistUpdateMessage.value = "Updating playlists..."
    // Collects the names of the playlists whose login or counting failed.
    val failed = mutableListOf<String>()
    // The filter takes a snapshot before the loop. Reloads of storedPlaylists done by
    // refreshPlaylistCounts do not change which playlists are visited. M3U and disabled playlists
    // are skipped.
    for (playlist in storedPlaylists.value.filter { it.enabled && it.type == StoredPlaylistType.XTREAM }) {
        // A failed login, or an exception thrown by refreshPlaylistCounts, makes this result a
        // failure. The channel request's own result is handed to refreshPlaylistCounts as it is.
        val counted = XtreamApi.authenticate(playlist.serverUrl, playlist.username, playlist.password).mapCatching { login ->
            refreshPlaylistCounts(
                login, context, playlist.id, XtreamApi.getLiveChannels(login.session), storedPlaylists, activePlaylistId,
                storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist, restrictedLiveCategoriesByPlaylist,
                storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist, restrictedMovieCategoriesByPlaylist,
                storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist,
                hiddenLiveChannels
            )
        }
        if (counted.isFailure) failed += playlist.name
    }
    // Looked up after the loop, from the list the counting may have reloaded. A disabled or
    // missing active playlist is not reactivated.
    val active = storedPlaylists.value.firstOrNull { it.id == activePlaylistId.value && it.enabled }
    // Short-circuits: with no enabled active playlist, activation is skipped and counts as done.
    val activated = active == null || activateStoredPlaylist(
        context, playlistError, isPlaylistLoading, savedPlaylistUrl, savedXtreamServer, savedXtreamUsername,
        savedXtreamPassword, activePlaylistId, storedPlaylists, storedLiveCategoriesByPlaylist,
        hiddenLiveCategoriesByPlaylist, restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist,
        hiddenMovieCategoriesByPlaylist, restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist,
        hiddenTvShowCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels, sourceLiveChannels,
        hiddenLiveChannelKeys, allChannels, channelGroups, recentLiveChannelKeys, favouriteLiveChannelKeys,
        lastLiveChannelKey, selectedGroup, channels, selectedChannel, hasPreviewSelection, playlistReady,
        contentRailHidden, rootRailHasFocus, rootFocusRequestId, selectedGroupFocusRequestId, liveCategoryHasFocus,
        liveGuideHasFocus, liveProgramHasFocus, liveRestoreIntoProgram, liveChannelFocusRestoreKey,
        lastLiveContentChannelKey, lastLiveContentFocusTarget, liveChannelFocusRestorePending,
        liveChannelFocusRestoreRequestId, player, xtreamSession, scope, catalogLoadVersion, movieCategoryListState,
        moviePosterGridState, tvShowCategoryListState, tvShowPosterGridState, searchMoviesCache, searchSeriesCache,
        searchMovieCategories, searchSeriesCategories, movieCatalogReady, seriesCatalogReady, movieCatalogError,
        seriesCatalogError, searchCatalogLoaded, searchCatalogLoading, searchCatalogError, selectedMovie,
        selectedMovieInfo, isMoviePlaying, selectedMovieCategoryId, selectedMovieFocusId, selectedSeries,
        selectedTvShowCategoryId, selectedTvShowFocusSeriesId, selectedSeriesEpisode, isSeriesEpisodePlaying,
        selectedSection, movieBrowseFocusTarget, movieRestorePosterOnRequest, tvShowBrowseFocusTarget,
        tvShowRestorePosterOnRequest, navigationOwners, rootDrawerOpen, active
    )
    // A failed activation takes priority over failed counts, using the error text activation left
    // behind. Otherwise failed names are joined with commas, as in "Could not update: A, B".
    playlistUpdateMessage.value = when {
        !activated -> playlistError.value.ifBlank { "The active playlist could not be updated." }
        failed.isNotEmpty() -> "Could not update: ${failed.joinToString()}"
        else -> "Playlists updated."
    }
    // Cleared on every path that reaches the end, so the next update can start.
    isUpdatingPlaylists.value = false
}

/**
 * Takes new playback settings. A player that is already built keeps the settings it was built
 * with, so it is released and built again from the new ones; without a player only the holder
 * changes.
 */
internal fun applyPlaybackSettings(
    context: Context,
    playbackSettings: MutableState<PlaybackSettings>,
    player: MutableState<ExoPlayer?>,
    settings: PlaybackSettings
) {
    // Compared before the holder is replaced, since the comparison needs the old value.
    val changed = playbackSettings.value != settings
    playbackSettings.value = settings
    // Without a built player only the holder changes, and the next player is built from it.
    val current = player.value ?: return
    if (!changed) return
    // The old player is released before a new one is built from the new settings and put into the
    // holder.
    current.release()
    player.value = buildBrarirenPlayer(context, settings)
}
