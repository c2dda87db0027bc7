/*
 * Fills many Compose state holders from persisted settings, then activates one stored playlist if
 * any is enabled. The steps run in a fixed order. First reloadStoredPlaylistState receives the
 * playlist, category and hidden-channel holders. Next, general, search, playback, appearance,
 * poster-mode and EPG values are written. Last comes playlist selection and
 * activateStoredPlaylist. Some holders are passed both to the first call and to the activation, so
 * activation runs after the first call has had its turn with that shared state. The function is
 * suspend, but its body has no suspension point of its own, so any suspension happens inside the
 * calls it makes.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Returns nothing and reports everything through the MutableState holders it receives, which the
 * caller owns. Most holders are only forwarded to reloadStoredPlaylistState or
 * activateStoredPlaylist. Only otherSettings, searchHistory, appAppearanceSettings,
 * posterOnlyBrowseMode and epgTimeOffsetMinutes are assigned directly here. The list and grid
 * states, the scope and catalogLoadVersion are passed through unchanged to the activation call, so
 * callers must supply the same instances the UI uses.
 */
internal suspend fun restoreStoredPlaylists(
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
    hiddenLiveChannels: MutableState<List<StoredHiddenLiveChannel>>,
    otherSettings: MutableState<OtherSettings>,
    searchHistory: MutableState<List<String>>,
    playbackSettings: MutableState<PlaybackSettings>,
    player: MutableState<ExoPlayer?>,
    appAppearanceSettings: MutableState<AppearanceSettings>,
    posterOnlyBrowseMode: MutableState<Boolean>,
    epgTimeOffsetMinutes: MutableState<Long>,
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
    // Receives storedPlaylists, activePlaylistId, the nine per-playlist category maps and
    // hiddenLiveChannels. The same holders are handed to activateStoredPlaylist later in this
    // function. Keep this call first, so that the activation step starts from whatever this call
    // leaves in them rather than from older values.
    reloadStoredPlaylistState(
        context = context,
        storedPlaylists = storedPlaylists,
        activePlaylistId = activePlaylistId,
        storedLiveCategoriesByPlaylist = storedLiveCategoriesByPlaylist,
        hiddenLiveCategoriesByPlaylist = hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist = restrictedLiveCategoriesByPlaylist,
        storedMovieCategoriesByPlaylist = storedMovieCategoriesByPlaylist,
        hiddenMovieCategoriesByPlaylist = hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist = restrictedMovieCategoriesByPlaylist,
        storedTvShowCategoriesByPlaylist = storedTvShowCategoriesByPlaylist,
        hiddenTvShowCategoriesByPlaylist = hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist = restrictedTvShowCategoriesByPlaylist,
        hiddenLiveChannels = hiddenLiveChannels
    )

    // Each of these assignments replaces the whole value of its holder with what the store
    // returns. Nothing is merged with the previous in-memory state.
    otherSettings.value = OtherSettingsStore.get(context)
    // Search history comes from the same OtherSettingsStore as the general settings but through
    // its own getter. It is stored in a separate holder, so the two can be read and shown
    // independently.
    searchHistory.value = OtherSettingsStore.getSearchHistory(context)
    // Playback settings are the only restored settings routed through a helper instead of a direct
    // .value assignment. The helper also receives the player holder, whose type allows null, so it
    // must cope with there being no ExoPlayer yet when restoration runs.
    applyPlaybackSettings(
        context = context,
        playbackSettings = playbackSettings,
        player = player,
        settings = PlaybackSettingsStore.get(context)
    )
    // This is a plain overwrite with the stored appearance settings. Anything observing
    // appAppearanceSettings sees the new value once this line runs, before any playlist is
    // activated.
    appAppearanceSettings.value = AppearanceSettingsStore.get(context)
    // The poster-only browse flag is read as a single Boolean from its own store and replaces the
    // current value outright.
    posterOnlyBrowseMode.value = PosterOnlyBrowseSettingsStore.get(context)
    // Only timeOffsetMinutes is copied from the EPG settings object. Any other field of the
    // returned value is not kept by this function.
    epgTimeOffsetMinutes.value = EpgSettingsStore.get(context).timeOffsetMinutes.toLong()

    // The list used for selection is read directly from PlaylistSettings, not from the
    // storedPlaylists holder. The choice below therefore depends on the persisted list, whatever
    // the earlier reload call wrote into that holder.
    val restoredStoredPlaylists = PlaylistSettings.getStoredPlaylists(context)
    // The saved id is matched to playlists with plain equality on id. If no stored playlist has
    // this id, the first lookup below yields null and the fallback to the first enabled playlist
    // applies.
    val restoredActivePlaylistId = PlaylistSettings.getActivePlaylistId(context)
    // Prefer the saved active playlist if still enabled, otherwise the first enabled one.
    val selectedStoredPlaylist = restoredStoredPlaylists.firstOrNull { it.id == restoredActivePlaylistId && it.enabled }
        ?: restoredStoredPlaylists.firstOrNull { it.enabled }

    // Example with A enabled, B disabled, C enabled and saved active id B. B fails the enabled
    // test, so the fallback picks A, the first enabled entry in list order, not C. If the list is
    // empty or every playlist is disabled, the selection is null and this block is skipped. Then
    // no activation happens, and every holder that only activateStoredPlaylist would write keeps
    // the value it had before this call.
    if (selectedStoredPlaylist != null) {
        // This is the final step and passes nearly every holder together with the chosen playlist.
        // It runs after otherSettings, playback, appearance and EPG values are set, so activation
        // works with the restored settings rather than defaults. The playlist object passed is the
        // one read from PlaylistSettings above, not an entry taken from the storedPlaylists
        // holder.
        activateStoredPlaylist(
            context = context,
            playlistError = playlistError,
            isPlaylistLoading = isPlaylistLoading,
            savedPlaylistUrl = savedPlaylistUrl,
            savedXtreamServer = savedXtreamServer,
            savedXtreamUsername = savedXtreamUsername,
            savedXtreamPassword = savedXtreamPassword,
            activePlaylistId = activePlaylistId,
            storedPlaylists = storedPlaylists,
            storedLiveCategoriesByPlaylist = storedLiveCategoriesByPlaylist,
            hiddenLiveCategoriesByPlaylist = hiddenLiveCategoriesByPlaylist,
            restrictedLiveCategoriesByPlaylist = restrictedLiveCategoriesByPlaylist,
            storedMovieCategoriesByPlaylist = storedMovieCategoriesByPlaylist,
            hiddenMovieCategoriesByPlaylist = hiddenMovieCategoriesByPlaylist,
            restrictedMovieCategoriesByPlaylist = restrictedMovieCategoriesByPlaylist,
            storedTvShowCategoriesByPlaylist = storedTvShowCategoriesByPlaylist,
            hiddenTvShowCategoriesByPlaylist = hiddenTvShowCategoriesByPlaylist,
            restrictedTvShowCategoriesByPlaylist = restrictedTvShowCategoriesByPlaylist,
            hiddenLiveChannels = hiddenLiveChannels,
            sourceLiveChannels = sourceLiveChannels,
            hiddenLiveChannelKeys = hiddenLiveChannelKeys,
            allChannels = allChannels,
            channelGroups = channelGroups,
            recentLiveChannelKeys = recentLiveChannelKeys,
            favouriteLiveChannelKeys = favouriteLiveChannelKeys,
            lastLiveChannelKey = lastLiveChannelKey,
            selectedGroup = selectedGroup,
            channels = channels,
            selectedChannel = selectedChannel,
            hasPreviewSelection = hasPreviewSelection,
            playlistReady = playlistReady,
            contentRailHidden = contentRailHidden,
            rootRailHasFocus = rootRailHasFocus,
            rootFocusRequestId = rootFocusRequestId,
            selectedGroupFocusRequestId = selectedGroupFocusRequestId,
            liveCategoryHasFocus = liveCategoryHasFocus,
            liveGuideHasFocus = liveGuideHasFocus,
            liveProgramHasFocus = liveProgramHasFocus,
            liveRestoreIntoProgram = liveRestoreIntoProgram,
            liveChannelFocusRestoreKey = liveChannelFocusRestoreKey,
            lastLiveContentChannelKey = lastLiveContentChannelKey,
            lastLiveContentFocusTarget = lastLiveContentFocusTarget,
            liveChannelFocusRestorePending = liveChannelFocusRestorePending,
            liveChannelFocusRestoreRequestId = liveChannelFocusRestoreRequestId,
            player = player,
            xtreamSession = xtreamSession,
            scope = scope,
            catalogLoadVersion = catalogLoadVersion,
            movieCategoryListState = movieCategoryListState,
            moviePosterGridState = moviePosterGridState,
            tvShowCategoryListState = tvShowCategoryListState,
            tvShowPosterGridState = tvShowPosterGridState,
            searchMoviesCache = searchMoviesCache,
            searchSeriesCache = searchSeriesCache,
            searchMovieCategories = searchMovieCategories,
            searchSeriesCategories = searchSeriesCategories,
            movieCatalogReady = movieCatalogReady,
            seriesCatalogReady = seriesCatalogReady,
            movieCatalogError = movieCatalogError,
            seriesCatalogError = seriesCatalogError,
            searchCatalogLoaded = searchCatalogLoaded,
            searchCatalogLoading = searchCatalogLoading,
            searchCatalogError = searchCatalogError,
            selectedMovie = selectedMovie,
            selectedMovieInfo = selectedMovieInfo,
            isMoviePlaying = isMoviePlaying,
            selectedMovieCategoryId = selectedMovieCategoryId,
            selectedMovieFocusId = selectedMovieFocusId,
            selectedSeries = selectedSeries,
            selectedTvShowCategoryId = selectedTvShowCategoryId,
            selectedTvShowFocusSeriesId = selectedTvShowFocusSeriesId,
            selectedSeriesEpisode = selectedSeriesEpisode,
            isSeriesEpisodePlaying = isSeriesEpisodePlaying,
            selectedSection = selectedSection,
            movieBrowseFocusTarget = movieBrowseFocusTarget,
            movieRestorePosterOnRequest = movieRestorePosterOnRequest,
            tvShowBrowseFocusTarget = tvShowBrowseFocusTarget,
            tvShowRestorePosterOnRequest = tvShowRestorePosterOnRequest,
            navigationOwners = navigationOwners,
            rootDrawerOpen = rootDrawerOpen,
            playlist = selectedStoredPlaylist
        )
    }
}
