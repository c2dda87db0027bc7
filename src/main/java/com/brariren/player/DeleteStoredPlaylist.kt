/*
 * Deletes one stored playlist from persistent settings and brings the caller's Compose state into
 * line with what remains. It records whether the playlist was active, and its entry, before
 * deleting, because the reloads that follow rewrite those same holders. After a successful delete,
 * an inactive playlist only produces a message. An active one is replaced by the first enabled
 * remaining playlist through activateStoredPlaylist, or, when none is left, the saved source is
 * wiped, playback stops and the catalog caches are reset. Every path ends with a user-facing
 * message in playlistUpdateMessage. Every path but failure ends with a second reload from storage.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Declared suspend, so it must be called from a coroutine. Almost every parameter is a state
 * holder owned by the caller and only passed through to reloadStoredPlaylistState,
 * activateStoredPlaylist or resetXtreamCatalogCache. navigationOwner is the current owner value
 * given to popNavigationOwner, while navigationOwners is the holder that call edits.
 */
internal suspend fun deleteStoredPlaylist(
    playlistId: String,
    context: Context,
    activePlaylistId: MutableState<String>,
    storedPlaylists: MutableState<List<StoredPlaylist>>,
    playlistUpdateMessage: MutableState<String>,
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
    rootDrawerOpen: MutableState<Boolean>,
    showSettingsPanel: MutableState<Boolean>,
    navigationOwner: NavigationOwner,
) {
    // Compared before anything else, because activePlaylistId is handed to
    // reloadStoredPlaylistState and may be rewritten there. Checking first keeps the decision tied
    // to the state the user acted on.
    val deletedWasActive = playlistId == activePlaylistId.value
    // Looked up before the delete and reload, since afterwards the entry is gone from
    // storedPlaylists and its name could no longer be shown. It is null when the id was never in
    // the list, and the messages then fall back to the generic "Playlist deleted."
    val deletedPlaylist = storedPlaylists.value.firstOrNull { playlist -> playlist.id == playlistId }
    // A false result skips every state change below and only reports failure, so storage and the
    // in-memory holders stay as they were.
    val deleted = PlaylistSettings.deleteStoredPlaylist(context, playlistId)
    if (deleted) {
        // First reload, so that storedPlaylists no longer holds the deleted entry when the next
        // playlist is picked below. Without it, the search could pick the playlist that was just
        // removed.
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
        // Deleting a playlist that is not active never touches the player, the Xtream session or
        // the catalogs.
        if (deletedWasActive) {
            // Takes the first enabled entry in stored order and skips disabled ones. For example,
            // with [A disabled, B enabled, C enabled] left after deleting the active D, B becomes
            // the next playlist. If every remaining entry is disabled, or the list is empty, the
            // clearing branch runs.
            val nextPlaylist = storedPlaylists.value.firstOrNull { playlist -> playlist.enabled }
            if (nextPlaylist == null) {
                // No enabled playlist left: clear the saved source and reset playback state.
                PlaylistSettings.clearPlaylistUrl(context)
                // Both the persisted URL and the Xtream credentials are cleared. The four
                // saved-source holders are then blanked too, so the in-memory copies cannot point
                // at the removed source.
                PlaylistSettings.clearXtreamCredentials(context)
                savedPlaylistUrl.value = ""
                savedXtreamServer.value = ""
                savedXtreamUsername.value = ""
                savedXtreamPassword.value = ""
                // An empty id stands for no active playlist.
                activePlaylistId.value = ""
                hasPreviewSelection.value = false
                // Playback is stopped and the session dropped, so nothing keeps streaming from a
                // source that no longer exists.
                player.value?.stop()
                xtreamSession.value = null
                // Receives catalogLoadVersion together with the movie and series search caches,
                // their ready, error and loading flags, and the category and poster scroll states.
                // The catalog screens therefore start over, with nothing carried over from the
                // deleted source.
                resetXtreamCatalogCache(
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
                )
                // playlistReady is lowered here only. In the other branch, activateStoredPlaylist
                // receives this holder and decides its value.
                playlistReady.value = false
                // The settings panel is hidden, and then the SETTINGS owner is popped from
                // navigationOwners, so navigation no longer routes to a panel that is closed. The
                // activation branch passes neither showSettingsPanel nor navigationOwner, so there
                // the panel stays as it is.
                showSettingsPanel.value = false
                popNavigationOwner(navigationOwner, navigationOwners, NavigationOwner.SETTINGS)
                // Uses the name captured before the delete, because storedPlaylists no longer
                // contains it.
                playlistUpdateMessage.value = if (deletedPlaylist != null) {
                    "${deletedPlaylist.name} deleted."
                } else {
                    "Playlist deleted."
                }
            } else {
                // Set before activation starts, so a progress message is visible while the call
                // runs. It is always replaced once the call returns.
                playlistUpdateMessage.value = "Activating ${nextPlaylist.name}..."
                // Passes the full live, catalog, focus and player state, because switching to
                // nextPlaylist rebuilds all of it. The Boolean result only chooses the message
                // below.
                val activated = activateStoredPlaylist(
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
                    nextPlaylist,
                )
                // On success, the message names the playlist now in use.
                playlistUpdateMessage.value = if (activated) {
                    "Playlist deleted. Active playlist: ${nextPlaylist.name}"
                } else {
                    // Prefers any error text that activateStoredPlaylist left in playlistError, so
                    // the user sees the concrete connection problem. The generic sentence is used
                    // only when that holder is null. The deletion itself already succeeded either
                    // way.
                    playlistError.value ?: "Playlist deleted, but the next playlist could not connect."
                }
            }
        } else {
            // Same name-or-generic message as the clearing branch, for a playlist that was not
            // active.
            playlistUpdateMessage.value = if (deletedPlaylist != null) {
                "${deletedPlaylist.name} deleted."
            } else {
                "Playlist deleted."
            }
        }
        // Second reload, run after every successful branch, so that the stored-playlist list, the
        // per-playlist category maps and the hidden channels match storage again. This reflects
        // whatever activation or clearing has just written, such as a new active id.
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
    } else {
        // Only the message changes on failure. No reload happens, and the active playlist, the
        // player and the catalogs are left untouched.
        playlistUpdateMessage.value = "Unable to delete playlist."
    }
}
