/*
 * Enables or disables one stored playlist chosen by id, and reports every outcome as text in
 * playlistUpdateMessage instead of returning or throwing. The checks run in order: the playlist
 * must exist, its flag must actually change, and a disable must leave at least one other playlist
 * enabled. Disabling the active playlist first hands over to another enabled playlist through
 * activateStoredPlaylist, forwarding all of the shared state it received. Only after that succeeds
 * is the new flag written through PlaylistSettings. reloadStoredPlaylistState is then given the
 * playlist list, the active id, the category maps and the hidden channels.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * A suspend function, so it must be called from a coroutine. Every parameter is a caller-owned
 * holder that is changed in place. The function itself reads only storedPlaylists,
 * activePlaylistId and playlistError, and writes only playlistUpdateMessage. All other state is
 * just forwarded to the two helpers, so a new piece of playlist state has to be added to both
 * argument lists.
 */
internal suspend fun setPlaylistEnabled(
    enabled: Boolean,
    context: Context,
    storedPlaylists: MutableState<List<StoredPlaylist>>,
    playlistId: String,
    playlistUpdateMessage: MutableState<String>,
    activePlaylistId: MutableState<String>,
    playlistError: MutableState<String>,
    isPlaylistLoading: MutableState<Boolean>,
    savedPlaylistUrl: MutableState<String>,
    savedXtreamServer: MutableState<String>,
    savedXtreamUsername: MutableState<String>,
    savedXtreamPassword: MutableState<String>,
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
): Unit {
    // The lookup uses the current snapshot of stored playlists and takes the first match. If two
    // entries shared an id, the earlier one in list order would be the one checked and changed.
    val playlist = storedPlaylists.value.firstOrNull { it.id == playlistId }
    if (playlist == null) {
        playlistUpdateMessage.value = "Playlist was not found."
        return
    }
    // A request that matches the current flag stops here, before anything is persisted or
    // reloaded. Enabling an already enabled playlist therefore leaves the stored settings
    // untouched and only sets a message.
    if (playlist.enabled == enabled) {
        playlistUpdateMessage.value =
            if (enabled) "Playlist is already enabled" else "Playlist is already disabled"
        return
    }
    // Only disabling has guards. Enabling skips this block and goes straight to the persisted
    // write below.
    if (!enabled) {
        // By this point the playlist being disabled is itself enabled, so it is included in the
        // count. For example, with three stored playlists of which only this one is enabled, the
        // count is 1 and the request is refused, which keeps at least one playlist enabled.
        val enabledCount = storedPlaylists.value.count { it.enabled }
        if (enabledCount <= 1) {
            playlistUpdateMessage.value = "Playlist can not be disabled"
            return
        }
        // The active playlist has to hand over to another enabled one before it can be disabled.
        if (playlist.id == activePlaylistId.value) {
            // The replacement is the first other enabled playlist in list order. For example, with
            // [A enabled and active, B disabled, C enabled], disabling A picks C. The earlier
            // count already implies a candidate exists, but a null result still ends with the same
            // refusal message.
            val replacement = storedPlaylists.value
                .firstOrNull { candidate -> candidate.id != playlist.id && candidate.enabled }
            if (replacement == null) {
                playlistUpdateMessage.value = "Playlist can not be disabled"
                return
            }
            // This progress message is set before the switch starts. Whatever outcome follows
            // always replaces it.
            playlistUpdateMessage.value = "Switching to ${replacement.name}..."
            // The switch runs with the replacement as its playlist argument and returns whether it
            // succeeded. Up to this point the disabled flag has not been stored, so a failed
            // switch leaves the playlist enabled and still active in storage.
            val switched = activateStoredPlaylist(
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
                playlist = replacement,
            )
            // On failure, any text left in playlistError is shown in preference to the generic
            // refusal. This happens only after the switch has run, so the message reflects that
            // attempt.
            if (!switched) {
                playlistUpdateMessage.value = playlistError.value ?: "Playlist can not be disabled"
                return
            }
        }
    }
    // The write runs only after every guard and any required switch has passed. A null result is
    // treated as failure and ends the call before the reload. If a switch already happened, the
    // replacement stays active while the old playlist stays enabled.
    val updated = PlaylistSettings.setStoredPlaylistEnabled(context, playlist.id, enabled)
    if (updated == null) {
        playlistUpdateMessage.value = "Unable to change playlist status"
        return
    }
    // The refresh runs only after a successful write, so the per-playlist state it is given is
    // updated after the flag change. It does not receive channels, catalogs or focus state; those
    // are changed only by the switch above.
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
        hiddenLiveChannels = hiddenLiveChannels,
    )
    // Reached only when the write succeeded and the reload was called. For the active playlist,
    // this is also after the switch to the replacement finished.
    playlistUpdateMessage.value = if (enabled) "Playlist enabled" else "Playlist disabled"
}
