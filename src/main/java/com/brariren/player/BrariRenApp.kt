/*
 * The app's root composable and the two small pieces MainActivity calls beside it. BrariRenApp
 * remembers the whole app state once, restores the stored playlists and the recovery plan on
 * start, and draws either the add-playlist page (no playlist yet, or opened from the rail or
 * settings) or the root rail (Search, Live TV, Movies, TV Shows, My List, Settings, Exit) beside
 * the selected section. Back walks the navigation-owner stack and ends at the exit confirmation;
 * the settings shortcut, settings Back and add-playlist Back handlers are handed to MainActivity
 * while they apply. Movies, TV Shows and My List need an Xtream session; without one they show
 * only their title.
 */
package com.brariren.player

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch

/** Hides the status and navigation bars; a swipe shows them for a moment. */
fun applyBrarirenImmersiveMode(activity: Activity) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
        hide(WindowInsetsCompat.Type.systemBars())
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

/** The loading screen shown while startup maintenance runs. */
@Composable
fun BrarirenFastStartupScreen(label: String) {
    val palette = BrarirenThemeState.palette
    Box(Modifier.fillMaxSize().background(palette.background), contentAlignment = Alignment.Center) {
        Text(label, color = palette.primaryText, fontSize = 22.sp)
    }
}

private fun railLabel(type: RailIconType): String = when (type) {
    RailIconType.SEARCH -> "Search"
    RailIconType.LIVE_TV -> "Live TV"
    RailIconType.MOVIES -> "Movies"
    RailIconType.TV_SHOWS -> "TV Shows"
    RailIconType.MY_LIST -> "My List"
    RailIconType.SETTINGS -> "Settings"
    RailIconType.EXIT -> "Exit"
}

private fun contentOwnerOf(section: AppSection?): NavigationOwner = when (section) {
    AppSection.SEARCH -> NavigationOwner.SEARCH_CONTENT
    AppSection.MOVIES -> NavigationOwner.MOVIES_CONTENT
    AppSection.TV_SHOWS -> NavigationOwner.TV_SHOWS_CONTENT
    AppSection.MY_LIST -> NavigationOwner.MY_LIST_CONTENT
    AppSection.SETTINGS -> NavigationOwner.SETTINGS
    else -> NavigationOwner.LIVE_CONTENT
}

internal fun pushNavigationOwner(navigationOwners: MutableState<List<NavigationOwner>>, owner: NavigationOwner) {
    navigationOwners.value = navigationOwners.value.filterNot { it == owner } + owner
}

@Composable
fun BrariRenApp(
    onSettingsShortcutAvailable: ((() -> Unit)?) -> Unit,
    onSettingsBackAvailable: ((() -> Unit)?) -> Unit,
    onAddPlaylistBackAvailable: ((() -> Unit)?) -> Unit,
    initialRecoveryPlan: AppRecoveryPlan,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val storedPlaylists = remember { mutableStateOf(emptyList<StoredPlaylist>()) }
    val activePlaylistId = remember { mutableStateOf("") }
    val storedLiveCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val hiddenLiveCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val restrictedLiveCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val storedMovieCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val hiddenMovieCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val restrictedMovieCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val storedTvShowCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val hiddenTvShowCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val restrictedTvShowCategoriesByPlaylist = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val hiddenLiveChannels = remember { mutableStateOf(emptyList<StoredHiddenLiveChannel>()) }
    val otherSettings = remember { mutableStateOf(OtherSettingsStore.get(context)) }
    val searchHistory = remember { mutableStateOf(emptyList<String>()) }
    val playbackSettings = remember { mutableStateOf(PlaybackSettingsStore.get(context)) }
    val player = remember { mutableStateOf<ExoPlayer?>(null) }
    val isLiveFullScreen = remember { mutableStateOf(false) }
    // The live player, built from the playback settings the first time a channel plays; the guide
    // preview and the full-screen player share it, and it is released with the app.
    fun livePlayer(): ExoPlayer = player.value ?: buildBrarirenPlayer(context, playbackSettings.value).also { player.value = it }
    DisposableEffect(Unit) { onDispose { player.value?.release() } }
    val appAppearanceSettings = remember { mutableStateOf(AppearanceSettingsStore.get(context)) }
    val posterOnlyBrowseMode = remember { mutableStateOf(false) }
    val epgTimeOffsetMinutes = remember { mutableStateOf(0L) }
    val playlistError = remember { mutableStateOf("") }
    val isPlaylistLoading = remember { mutableStateOf(false) }
    val savedPlaylistUrl = remember { mutableStateOf("") }
    val savedXtreamServer = remember { mutableStateOf("") }
    val savedXtreamUsername = remember { mutableStateOf("") }
    val savedXtreamPassword = remember { mutableStateOf("") }
    val sourceLiveChannels = remember { mutableStateOf(emptyList<Channel>()) }
    val hiddenLiveChannelKeys = remember { mutableStateOf(emptyList<String>()) }
    val allChannels = remember { mutableStateOf(emptyList<Channel>()) }
    val channelGroups = remember { mutableStateOf(emptyList<String>()) }
    val recentLiveChannelKeys = remember { mutableStateOf(emptyList<String>()) }
    val favouriteLiveChannelKeys = remember { mutableStateOf(emptyList<String>()) }
    val lastLiveChannelKey = remember { mutableStateOf("") }
    val selectedGroup = remember { mutableStateOf(ALL_CHANNELS_GROUP) }
    val channels = remember { mutableStateOf(emptyList<Channel>()) }
    val selectedChannel = remember { mutableStateOf<Channel?>(null) }
    val hasPreviewSelection = remember { mutableStateOf(false) }
    val playlistReady = remember { mutableStateOf(false) }
    val contentRailHidden = remember { mutableStateOf(false) }
    val rootRailHasFocus = remember { mutableStateOf(false) }
    val rootFocusRequestId = remember { mutableStateOf(0) }
    val selectedGroupFocusRequestId = remember { mutableStateOf(0) }
    val liveCategoryHasFocus = remember { mutableStateOf(false) }
    val liveGuideHasFocus = remember { mutableStateOf(false) }
    val liveProgramHasFocus = remember { mutableStateOf(false) }
    val liveRestoreIntoProgram = remember { mutableStateOf(false) }
    val liveChannelFocusRestoreKey = remember { mutableStateOf("") }
    val lastLiveContentChannelKey = remember { mutableStateOf("") }
    val lastLiveContentFocusTarget = remember { mutableStateOf(LiveContentFocusTarget.CATEGORY) }
    val liveChannelFocusRestorePending = remember { mutableStateOf(false) }
    val liveChannelFocusRestoreRequestId = remember { mutableStateOf(0) }
    val xtreamSession = remember { mutableStateOf<XtreamSession?>(null) }
    val catalogLoadVersion = remember { mutableStateOf(0) }
    val movieCategoryListState = rememberLazyListState()
    val moviePosterGridState = rememberLazyGridState()
    val tvShowCategoryListState = rememberLazyListState()
    val tvShowPosterGridState = rememberLazyGridState()
    val searchMoviesCache = remember { mutableStateOf(emptyList<XtreamMovie>()) }
    val searchSeriesCache = remember { mutableStateOf(emptyList<XtreamSeries>()) }
    val searchMovieCategories = remember { mutableStateOf(emptyList<XtreamCategory>()) }
    val searchSeriesCategories = remember { mutableStateOf(emptyList<XtreamCategory>()) }
    val movieCatalogReady = remember { mutableStateOf(false) }
    val seriesCatalogReady = remember { mutableStateOf(false) }
    val movieCatalogError = remember { mutableStateOf("") }
    val seriesCatalogError = remember { mutableStateOf("") }
    val searchCatalogLoaded = remember { mutableStateOf(false) }
    val searchCatalogLoading = remember { mutableStateOf(false) }
    val searchCatalogError = remember { mutableStateOf("") }
    val selectedMovie = remember { mutableStateOf<XtreamMovie?>(null) }
    val selectedMovieInfo = remember { mutableStateOf<XtreamMovieInfo?>(null) }
    val isMoviePlaying = remember { mutableStateOf(false) }
    val selectedMovieCategoryId = remember { mutableStateOf<String?>(null) }
    val selectedMovieFocusId = remember { mutableStateOf<Int?>(null) }
    val selectedSeries = remember { mutableStateOf<XtreamSeries?>(null) }
    val selectedTvShowCategoryId = remember { mutableStateOf<String?>(null) }
    val selectedTvShowFocusSeriesId = remember { mutableStateOf<Int?>(null) }
    val selectedSeriesEpisode = remember { mutableStateOf<SeriesEpisodePlayback?>(null) }
    val isSeriesEpisodePlaying = remember { mutableStateOf(false) }
    // The players' holders: recent ids, restricted origin and progress revision (movies); the
    // series page's start point, the pending resume prompt and the episode's start (episodes).
    val recentMovieIds = remember { mutableStateOf(emptyList<Int>()) }
    val selectedMovieFromRestrictedCategory = remember { mutableStateOf(false) }
    val movieProgressRevision = remember { mutableStateOf(0) }
    val recentSeriesIds = remember { mutableStateOf(emptyList<Int>()) }
    val selectedSeriesFromRestrictedCategory = remember { mutableStateOf(false) }
    val selectedSeriesInitialSeasonNumber = remember { mutableStateOf<Int?>(null) }
    val selectedSeriesInitialEpisodeNumber = remember { mutableStateOf<Int?>(null) }
    val pendingEpisodeStart = remember { mutableStateOf<SeriesEpisodePlayback?>(null) }
    val pendingEpisodeSeriesId = remember { mutableStateOf<Int?>(null) }
    val pendingEpisodeResumePosition = remember { mutableStateOf<Long?>(null) }
    val selectedSection = remember { mutableStateOf<AppSection?>(null) }
    // Asks the Movies or TV Shows content to take the focus back, after a player or the series page.
    val contentFocusRequestId = remember { mutableStateOf(0) }
    val movieBrowseFocusTarget = remember { mutableStateOf(BrowseContentFocusTarget.CATEGORY) }
    val movieRestorePosterOnRequest = remember { mutableStateOf(false) }
    val tvShowBrowseFocusTarget = remember { mutableStateOf(BrowseContentFocusTarget.CATEGORY) }
    val tvShowRestorePosterOnRequest = remember { mutableStateOf(false) }
    val navigationOwners = remember { mutableStateOf(emptyList<NavigationOwner>()) }
    val rootDrawerOpen = remember { mutableStateOf(false) }
    val showSettingsPanel = remember { mutableStateOf(false) }
    val settingsFrame = remember { SettingsFrameState() }
    val playlistUpdateMessage = remember { mutableStateOf("") }
    val isUpdatingPlaylists = remember { mutableStateOf(false) }
    val isLoadingLiveCategories = remember { mutableStateOf(false) }
    val isLoadingMovieCategories = remember { mutableStateOf(false) }
    val isLoadingTvShowCategories = remember { mutableStateOf(false) }
    val restoreFinished = remember { mutableStateOf(false) }
    val categoryActionTarget = remember { mutableStateOf<CategoryActionTarget?>(null) }
    val liveChannelMenuTarget = remember { mutableStateOf<Channel?>(null) }
    val liveRestrictedCategoryLockedFocus = remember { mutableStateOf(false) }
    // My List's category and focus target, kept while the user is in other sections.
    val myListCategory = remember { mutableStateOf(MyListCategory.MOVIES) }
    val myListFocusTarget = remember { mutableStateOf(MyListFocusTarget.CATEGORY) }
    // Whether an item's category is restricted for the active playlist (its player then keeps no traces).
    fun inRestrictedCategory(categoryId: String, categories: List<XtreamCategory>, byPlaylist: Map<String, List<String>>) =
        categoryId !in searchableCategoryIds(categories, byPlaylist[activePlaylistId.value].orEmpty())
    // Search and My List open a series on the TV Shows section's series page, as TV Shows does.
    fun openSeriesPage(series: XtreamSeries, from: NavigationOwner) {
        popNavigationOwner(from, navigationOwners, from)
        // Set at once, so the TV Shows browse screen (whose category report clears it) is skipped.
        selectedSeries.value = series
        selectedSection.value = AppSection.TV_SHOWS
        SeriesSelectedCallback.create(
            scope, selectedSeries, selectedTvShowFocusSeriesId, selectedSeriesFromRestrictedCategory,
            selectedSeriesInitialSeasonNumber, selectedSeriesInitialEpisodeNumber, tvShowRestorePosterOnRequest,
            context, recentSeriesIds, navigationOwners, rootRailHasFocus, contentRailHidden
        )(series, false, inRestrictedCategory(series.categoryId, searchSeriesCategories.value, restrictedTvShowCategoriesByPlaylist.value))
    }
    // The parental PIN gate, the EPG data revision and the EPG status line.
    val parentalPinGate = remember { ParentalPinGate(navigationOwners) }
    val epgDataRevision = remember { mutableStateOf(0) }
    val epgUpdateStatus = remember { mutableStateOf(EpgSettingsStore.latestStatus(context)) }
    // Focus targets of the live guide; a live menu hands the focus back to the guide before it closes.
    val liveFocusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    fun focusLive(key: String?) { key?.let { liveFocusRequesters[it] }?.let { runCatching { it.requestFocus() } } }
    // The live guide's caches, rebuilt when the source channels change.
    val allLiveGuideGroups = remember(sourceLiveChannels.value) { sourceLiveChannels.value.map { it.group }.filter { it.isNotBlank() }.distinct() }
    val liveChannelsByGroupCache = remember(sourceLiveChannels.value) {
        sourceLiveChannels.value.filter { it.storageKey() !in hiddenLiveChannelKeys.value }.groupBy { it.group }
    }
    val liveChannelsByKeyCache = remember(sourceLiveChannels.value) { sourceLiveChannels.value.associateBy { it.storageKey() } }

    // One activation call for the add-playlist page, the restore and the recovery plan.
    suspend fun activate(playlist: StoredPlaylist): Boolean = activateStoredPlaylist(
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
        tvShowRestorePosterOnRequest, navigationOwners, rootDrawerOpen, playlist
    )

    // The settings' playlist actions, each with the whole app state it hands on.
    suspend fun reloadPlaylists() = reloadStoredPlaylistState(
        context, storedPlaylists, activePlaylistId, storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels
    )
    suspend fun setEnabled(playlistId: String, enabled: Boolean) = setPlaylistEnabled(
        enabled, context, storedPlaylists, playlistId, playlistUpdateMessage, activePlaylistId, playlistError,
        isPlaylistLoading, savedPlaylistUrl, savedXtreamServer, savedXtreamUsername, savedXtreamPassword,
        storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels,
        sourceLiveChannels, hiddenLiveChannelKeys, allChannels, channelGroups, recentLiveChannelKeys, favouriteLiveChannelKeys,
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
        tvShowRestorePosterOnRequest, navigationOwners, rootDrawerOpen
    )
    suspend fun deletePlaylist(playlistId: String) = deleteStoredPlaylist(
        playlistId, context, activePlaylistId, storedPlaylists, playlistUpdateMessage, storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels,
        playlistError, isPlaylistLoading, savedPlaylistUrl, savedXtreamServer, savedXtreamUsername, savedXtreamPassword,
        sourceLiveChannels, hiddenLiveChannelKeys, allChannels, channelGroups, recentLiveChannelKeys, favouriteLiveChannelKeys,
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
        tvShowRestorePosterOnRequest, navigationOwners, rootDrawerOpen, showSettingsPanel, NavigationOwner.SETTINGS
    )
    suspend fun updatePlaylists() = updateStoredPlaylists(
        storedPlaylists, playlistUpdateMessage, isUpdatingPlaylists, context, activePlaylistId, storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels,
        playlistError, isPlaylistLoading, savedPlaylistUrl, savedXtreamServer, savedXtreamUsername, savedXtreamPassword,
        sourceLiveChannels, hiddenLiveChannelKeys, allChannels, channelGroups, recentLiveChannelKeys, favouriteLiveChannelKeys,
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
        tvShowRestorePosterOnRequest, navigationOwners, rootDrawerOpen
    )
    suspend fun rename(playlistId: String, name: String) = renamePlaylist(
        context, playlistId, name, storedPlaylists, activePlaylistId, storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
        restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
        restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist,
        restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels, playlistUpdateMessage
    )

    LaunchedEffect(Unit) {
        restoreStoredPlaylists(
            context, storedPlaylists, activePlaylistId, storedLiveCategoriesByPlaylist, hiddenLiveCategoriesByPlaylist,
            restrictedLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
            restrictedMovieCategoriesByPlaylist, storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist,
            restrictedTvShowCategoriesByPlaylist, hiddenLiveChannels, otherSettings, searchHistory, playbackSettings,
            player, appAppearanceSettings, posterOnlyBrowseMode, epgTimeOffsetMinutes, playlistError,
            isPlaylistLoading, savedPlaylistUrl, savedXtreamServer, savedXtreamUsername, savedXtreamPassword,
            sourceLiveChannels, hiddenLiveChannelKeys, allChannels, channelGroups, recentLiveChannelKeys,
            favouriteLiveChannelKeys, lastLiveChannelKey, selectedGroup, channels, selectedChannel,
            hasPreviewSelection, playlistReady, contentRailHidden, rootRailHasFocus, rootFocusRequestId,
            selectedGroupFocusRequestId, liveCategoryHasFocus, liveGuideHasFocus, liveProgramHasFocus,
            liveRestoreIntoProgram, liveChannelFocusRestoreKey, lastLiveContentChannelKey, lastLiveContentFocusTarget,
            liveChannelFocusRestorePending, liveChannelFocusRestoreRequestId, xtreamSession, scope, catalogLoadVersion,
            movieCategoryListState, moviePosterGridState, tvShowCategoryListState, tvShowPosterGridState,
            searchMoviesCache, searchSeriesCache, searchMovieCategories, searchSeriesCategories, movieCatalogReady,
            seriesCatalogReady, movieCatalogError, seriesCatalogError, searchCatalogLoaded, searchCatalogLoading,
            searchCatalogError, selectedMovie, selectedMovieInfo, isMoviePlaying, selectedMovieCategoryId,
            selectedMovieFocusId, selectedSeries, selectedTvShowCategoryId, selectedTvShowFocusSeriesId,
            selectedSeriesEpisode, isSeriesEpisodePlaying, selectedSection, movieBrowseFocusTarget,
            movieRestorePosterOnRequest, tvShowBrowseFocusTarget, tvShowRestorePosterOnRequest, navigationOwners,
            rootDrawerOpen
        )
        // A pending plan reopens the section and positions of the last checkpoint; after a crash
        // loop (safeRoot) only the rail of the start section is shown.
        val plan = initialRecoveryPlan
        if (plan.pending && !plan.safeRoot && playlistReady.value) {
            runCatching { AppSection.valueOf(plan.section) }.getOrNull()?.let { selectedSection.value = it }
            if (plan.liveGroup in channelGroups.value) selectedGroup.value = plan.liveGroup
            channels.value = channelsForLiveGroup(selectedGroup.value, allChannels.value, recentLiveChannelKeys.value, favouriteLiveChannelKeys.value)
            allChannels.value.firstOrNull { it.storageKey() == plan.liveChannelKey }?.let { selectedChannel.value = it }
            liveChannelFocusRestoreKey.value = plan.liveChannelKey
            lastLiveContentFocusTarget.value = runCatching { LiveContentFocusTarget.valueOf(plan.liveFocusTarget) }.getOrDefault(LiveContentFocusTarget.CATEGORY)
            selectedMovieCategoryId.value = plan.movieCategoryId.ifBlank { null }
            selectedMovieFocusId.value = plan.movieFocusId.takeIf { it >= 0 }
            movieBrowseFocusTarget.value = runCatching { BrowseContentFocusTarget.valueOf(plan.movieFocusTarget) }.getOrDefault(BrowseContentFocusTarget.CATEGORY)
            selectedTvShowCategoryId.value = plan.tvShowCategoryId.ifBlank { null }
            selectedTvShowFocusSeriesId.value = plan.tvShowFocusId.takeIf { it >= 0 }
            tvShowBrowseFocusTarget.value = runCatching { BrowseContentFocusTarget.valueOf(plan.tvShowFocusTarget) }.getOrDefault(BrowseContentFocusTarget.CATEGORY)
        }
        restoreFinished.value = true
        AppRecovery.markHealthy(context)
    }

    LaunchedEffect(appAppearanceSettings.value.theme) { BrarirenThemeState.applyTheme(appAppearanceSettings.value.theme) }

    // The checkpoint follows the user, so a crash reopens the same place.
    LaunchedEffect(
        playlistReady.value, selectedSection.value, selectedGroup.value, selectedChannel.value, lastLiveContentFocusTarget.value,
        selectedMovieCategoryId.value, selectedMovieFocusId.value, movieBrowseFocusTarget.value,
        selectedTvShowCategoryId.value, selectedTvShowFocusSeriesId.value, tvShowBrowseFocusTarget.value
    ) {
        val section = selectedSection.value
        if (!playlistReady.value || section == null || !restoreFinished.value) return@LaunchedEffect
        AppRecovery.saveStableCheckpoint(
            context, section.name, selectedGroup.value, selectedChannel.value?.storageKey().orEmpty(),
            lastLiveContentFocusTarget.value.name, selectedMovieCategoryId.value.orEmpty(), selectedMovieFocusId.value ?: -1,
            movieBrowseFocusTarget.value.name, selectedTvShowCategoryId.value.orEmpty(),
            selectedTvShowFocusSeriesId.value ?: -1, tvShowBrowseFocusTarget.value.name
        )
    }

    // The movie and series catalogs load for each Xtream session and catalog version.
    LaunchedEffect(xtreamSession.value, activePlaylistId.value, catalogLoadVersion.value) {
        val session = xtreamSession.value ?: return@LaunchedEffect
        loadXtreamCatalogs(
            context, session, activePlaylistId.value, searchMoviesCache, searchSeriesCache, searchMovieCategories,
            searchSeriesCategories, movieCatalogReady, seriesCatalogReady, movieCatalogError, seriesCatalogError,
            searchCatalogLoaded, searchCatalogLoading, searchCatalogError
        )
    }

    val owners = navigationOwners.value
    val addPlaylistVisible = restoreFinished.value &&
        (storedPlaylists.value.isEmpty() || NavigationOwner.ADD_PLAYLIST in owners)
    val exitVisible = owners.lastOrNull() == NavigationOwner.EXIT_CONFIRMATION
    val settingsVisible = showSettingsPanel.value

    val focusManager = LocalFocusManager.current
    fun closeSettings() {
        focusManager.moveFocus(FocusDirection.Left) // onto the rail before the focused row goes
        showSettingsPanel.value = false
        popNavigationOwner(NavigationOwner.SETTINGS, navigationOwners, NavigationOwner.SETTINGS)
        rootFocusRequestId.value += 1
    }
    fun openSettings() = parentalPinGate.run(context, NavigationOwner.SETTINGS_PIN, { it.requireSettings }) {
        settingsFrame.reset() // from MAIN, also after a delete closed the settings on a sub-page
        showSettingsPanel.value = true
        pushNavigationOwner(navigationOwners, NavigationOwner.SETTINGS)
    }
    settingsFrame.openGuard = { page, open -> parentalPinGate.run(context, NavigationOwner.SETTINGS_PIN, { settingsPagePinRequired(page, it) }, open) }
    suspend fun updateEpgNow(background: Boolean) = updateEpg(
        context, allChannels.value, savedXtreamServer.value, savedXtreamUsername.value, savedXtreamPassword.value,
        epgDataRevision, epgUpdateStatus, background
    )
    EpgAutomaticUpdates(restoreFinished.value, activePlaylistId.value, allChannels) { updateEpgNow(background = true) }
    fun openAddPlaylist() = pushNavigationOwner(navigationOwners, NavigationOwner.ADD_PLAYLIST)

    // A player covering the screen keeps INFO/MENU/SETTINGS from opening the settings under it.
    val playerVisible = isLiveFullScreen.value || isMoviePlaying.value || isSeriesEpisodePlaying.value
    DisposableEffect(addPlaylistVisible, settingsVisible, exitVisible, storedPlaylists.value.isEmpty(), playerVisible) {
        onAddPlaylistBackAvailable(if (!addPlaylistVisible) null else ({
            when {
                exitVisible -> popNavigationOwner(NavigationOwner.EXIT_CONFIRMATION, navigationOwners, NavigationOwner.EXIT_CONFIRMATION)
                storedPlaylists.value.isEmpty() -> pushNavigationOwner(navigationOwners, NavigationOwner.EXIT_CONFIRMATION)
                else -> popNavigationOwner(NavigationOwner.ADD_PLAYLIST, navigationOwners, NavigationOwner.ADD_PLAYLIST)
            }
        }))
        onSettingsBackAvailable(if (settingsVisible && !addPlaylistVisible) ({ if (!settingsFrame.back()) closeSettings() }) else null)
        onSettingsShortcutAvailable(if (addPlaylistVisible || exitVisible || playerVisible) null else ({ if (settingsVisible) closeSettings() else openSettings() }))
        SettingsHandlersDisposable(onSettingsShortcutAvailable, onSettingsBackAvailable, onAddPlaylistBackAvailable)
    }

    // Back on the rail or in a section: a section returns to the rail, the rail asks before exiting.
    BackHandler(enabled = restoreFinished.value && !addPlaylistVisible) {
        val top = navigationOwners.value.lastOrNull()
        if (top == null || top == NavigationOwner.ROOT_RAIL) {
            pushNavigationOwner(navigationOwners, NavigationOwner.EXIT_CONFIRMATION)
        } else {
            popNavigationOwner(top, navigationOwners, top)
            rootFocusRequestId.value += 1
        }
    }

    val palette = BrarirenThemeState.palette
    MaterialTheme(colorScheme = darkColorScheme(primary = palette.accent, background = palette.background, surface = palette.panel)) {
        Box(Modifier.fillMaxSize().background(palette.background)) {
            when {
                !restoreFinished.value -> BrarirenFastStartupScreen(label = "Loading...")
                addPlaylistVisible -> AddPlaylistPage(
                    isLoading = isPlaylistLoading,
                    error = playlistError,
                    onAddXtream = { name, server, username, password ->
                        scope.launch {
                            isPlaylistLoading.value = true
                            XtreamApi.authenticate(server, username, password).onSuccess { login ->
                                val saved = PlaylistSettings.upsertXtreamPlaylist(
                                    context, name, server, username, password, login.account.expirationDate, makeActive = true
                                )
                                if (activate(saved)) popNavigationOwner(NavigationOwner.ADD_PLAYLIST, navigationOwners, NavigationOwner.ADD_PLAYLIST)
                            }.onFailure { error ->
                                playlistError.value = error.message ?: "Unable to sign in."
                            }
                            isPlaylistLoading.value = false
                        }
                    },
                    onAddM3u = { name, url ->
                        scope.launch {
                            isPlaylistLoading.value = true
                            PlaylistLoader.load(url).onSuccess {
                                val saved = PlaylistSettings.upsertM3uPlaylist(context, name, url, makeActive = true)
                                if (activate(saved)) popNavigationOwner(NavigationOwner.ADD_PLAYLIST, navigationOwners, NavigationOwner.ADD_PLAYLIST)
                            }.onFailure { error ->
                                playlistError.value = error.message ?: "Unable to load the playlist."
                            }
                            isPlaylistLoading.value = false
                        }
                    }
                )
                else -> Row(Modifier.fillMaxSize()) {
                    RootRail(
                        selectedSection = selectedSection,
                        settingsVisible = settingsVisible,
                        rootRailHasFocus = rootRailHasFocus,
                        rootFocusRequestId = rootFocusRequestId.value,
                        onSelect = { type ->
                            when (type) {
                                RailIconType.SETTINGS -> openSettings()
                                RailIconType.EXIT -> pushNavigationOwner(navigationOwners, NavigationOwner.EXIT_CONFIRMATION)
                                else -> {
                                    if (settingsVisible) closeSettings()
                                    selectedSection.value = AppSection.valueOf(type.name)
                                }
                            }
                        }
                    )
                    // Focus entering a section makes it the Back owner; Back then returns to the rail.
                    Box(Modifier.fillMaxSize().padding(24.dp).onFocusChanged {
                        if (it.hasFocus) pushNavigationOwner(navigationOwners, contentOwnerOf(if (settingsVisible) AppSection.SETTINGS else selectedSection.value))
                    }) {
                        val title = when {
                            settingsVisible -> settingsPageTitle(settingsFrame.current.page)
                            else -> railLabel(RailIconType.valueOf((selectedSection.value ?: AppSection.LIVE_TV).name))
                        }
                        Column {
                            // The Movies, TV Shows and My List screens carry their own title, as Search does always.
                            val browseSection = selectedSection.value == AppSection.MOVIES || selectedSection.value == AppSection.TV_SHOWS || selectedSection.value == AppSection.MY_LIST
                            val ownTitle = selectedSection.value == AppSection.SEARCH || (browseSection && xtreamSession.value != null)
                            if (settingsVisible || !ownTitle) Text(title, color = palette.primaryText, fontSize = 28.sp)
                            if (playlistError.value.isNotBlank()) Text(playlistError.value, color = palette.secondaryText)
                            if (settingsVisible) SettingsScreen(settingsFrame) { entry ->
                                // One line per page; each group of pages sits in its own file.
                                when (entry.page) {
                                    SettingsPage.MAIN -> SettingsMainPage(settingsFrame)
                                    SettingsPage.GENERAL -> SettingsGeneralPage(settingsFrame, playbackSettings)
                                    SettingsPage.GENERAL_PREFERRED_LANGUAGE -> SettingsPreferredLanguagePage(settingsFrame, playbackSettings, player)
                                    SettingsPage.GENERAL_STARTUP_CATEGORY -> SettingsStartupCategoryPage(settingsFrame)
                                    SettingsPage.PLAYLISTS -> SettingsPlaylistsPage(
                                        settingsFrame, scope, storedPlaylists.value, activePlaylistId.value, playlistUpdateMessage,
                                        isUpdatingPlaylists.value, ::openAddPlaylist, ::updatePlaylists
                                    )
                                    SettingsPage.PLAYLIST_DETAIL -> SettingsPlaylistDetailPage(
                                        settingsFrame, entry, scope, storedPlaylists.value, activePlaylistId.value, playlistUpdateMessage,
                                        playlistError, ::activate, ::setEnabled, ::updatePlaylists, ::deletePlaylist
                                    )
                                    SettingsPage.PLAYLIST_RENAME -> SettingsPlaylistRenamePage(settingsFrame, entry, scope, storedPlaylists.value, ::rename)
                                    SettingsPage.PLAYLIST_PARAMETERS -> SettingsPlaylistParametersPage(
                                        entry, scope, storedPlaylists.value, activePlaylistId.value, playlistUpdateMessage, playlistError,
                                        ::activate, ::reloadPlaylists
                                    )
                                    SettingsPage.MANAGE_CATEGORIES -> SettingsManageCategoriesPage(
                                        settingsFrame, RefreshCategoriesCallback.create(
                                            scope, context, storedPlaylists, savedXtreamServer, savedXtreamUsername, activePlaylistId,
                                            isLoadingLiveCategories, isLoadingMovieCategories, isLoadingTvShowCategories, sourceLiveChannels,
                                            searchMovieCategories, searchSeriesCategories, restrictedLiveCategoriesByPlaylist,
                                            restrictedMovieCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist, storedLiveCategoriesByPlaylist,
                                            hiddenLiveCategoriesByPlaylist, storedMovieCategoriesByPlaylist, hiddenMovieCategoriesByPlaylist,
                                            storedTvShowCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist, hiddenLiveChannels
                                        ), !storedMovieCategoriesByPlaylist.value[activePlaylistId.value].isNullOrEmpty()
                                    )
                                    SettingsPage.LIVE_TV_HIDE_UNHIDE -> SettingsLiveCategoriesPage(
                                        scope, storedPlaylists.value, storedLiveCategoriesByPlaylist.value, hiddenLiveCategoriesByPlaylist,
                                        activePlaylistId, allLiveGuideGroups, liveChannelsByGroupCache, channelGroups, allChannels, selectedGroup,
                                        recentLiveChannelKeys, liveChannelsByKeyCache, favouriteLiveChannelKeys, channels
                                    )
                                    SettingsPage.LIVE_TV_HIDDEN_CHANNELS -> SettingsHiddenChannelsPage(
                                        storedPlaylists.value, hiddenLiveChannels.value, UnhideChannelCallback.create(
                                            scope, context, hiddenLiveChannelKeys, hiddenLiveChannels, activePlaylistId, sourceLiveChannels,
                                            allChannels, hiddenLiveCategoriesByPlaylist, channelGroups, selectedGroup, recentLiveChannelKeys,
                                            favouriteLiveChannelKeys, channels
                                        )
                                    )
                                    SettingsPage.MOVIE_HIDE_UNHIDE -> SettingsCategoryVisibilityPage(
                                        storedPlaylists.value, storedMovieCategoriesByPlaylist.value, hiddenMovieCategoriesByPlaylist.value,
                                        MovieCategoryToggleCallback.create(scope, context, hiddenMovieCategoriesByPlaylist, activePlaylistId, selectedMovieCategoryId, selectedMovieFocusId)
                                    )
                                    SettingsPage.TV_SHOW_HIDE_UNHIDE -> SettingsCategoryVisibilityPage(
                                        storedPlaylists.value, storedTvShowCategoriesByPlaylist.value, hiddenTvShowCategoriesByPlaylist.value,
                                        TvShowCategoryToggleCallback.create(scope, context, hiddenTvShowCategoriesByPlaylist, activePlaylistId, selectedTvShowCategoryId, selectedTvShowFocusSeriesId)
                                    )
                                    SettingsPage.RESTRICTED_CATEGORIES -> SettingsRestrictedCategoriesPage(
                                        storedPlaylists.value, restrictedLiveCategoriesByPlaylist.value, restrictedMovieCategoriesByPlaylist.value,
                                        restrictedTvShowCategoriesByPlaylist.value, UnrestrictCategoryCallback.create(
                                            scope, context, restrictedLiveCategoriesByPlaylist, activePlaylistId, liveRestrictedCategoryLockedFocus,
                                            restrictedMovieCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist
                                        )
                                    )
                                    // Appearance, remote control, playback, other and history
                                    SettingsPage.APPEARANCE -> SettingsAppearancePage(settingsFrame, appAppearanceSettings, posterOnlyBrowseMode)
                                    SettingsPage.APPEARANCE_THEMES -> SettingsAppearanceThemesPage(appAppearanceSettings)
                                    SettingsPage.APPEARANCE_LOGOS -> SettingsAppearanceLogosPage(settingsFrame, appAppearanceSettings)
                                    SettingsPage.APPEARANCE_GROUPS -> SettingsAppearanceGroupsPage(settingsFrame, appAppearanceSettings)
                                    SettingsPage.APPEARANCE_TV_GUIDE -> SettingsAppearanceTvGuidePage(appAppearanceSettings)
                                    SettingsPage.APPEARANCE_PLAYER -> SettingsAppearancePlayerPage(settingsFrame, appAppearanceSettings)
                                    SettingsPage.APPEARANCE_PLAYER_INFO -> SettingsAppearancePlayerInfoPage(appAppearanceSettings)
                                    SettingsPage.APPEARANCE_PLAYER_HISTORY -> SettingsAppearancePlayerHistoryPage(settingsFrame, appAppearanceSettings)
                                    SettingsPage.APPEARANCE_PLAYER_CLOCK -> SettingsAppearancePlayerClockPage(settingsFrame, appAppearanceSettings)
                                    SettingsPage.APPEARANCE_CHOICE -> SettingsAppearanceChoicePage(settingsFrame, entry, appAppearanceSettings)
                                    SettingsPage.APPEARANCE_TEXT_EDITOR -> SettingsAppearanceTextEditorPage(settingsFrame, entry, appAppearanceSettings)
                                    SettingsPage.REMOTE_CONTROL -> SettingsRemoteControlPage(settingsFrame)
                                    SettingsPage.REMOTE_CONTROL_TV_GUIDE -> SettingsButtonTablePage(tvGuideButtonTable())
                                    SettingsPage.REMOTE_CONTROL_PLAYER -> SettingsButtonTablePage(playerButtonTable())
                                    SettingsPage.PLAYBACK -> SettingsPlaybackPage(settingsFrame, playbackSettings, player)
                                    SettingsPage.PLAYBACK_BUFFER_SIZE -> SettingsPlaybackChoicePage(settingsFrame, entry, playbackSettings, player)
                                    SettingsPage.PLAYBACK_AUDIO_DECODER -> SettingsPlaybackChoicePage(settingsFrame, entry, playbackSettings, player)
                                    SettingsPage.PLAYBACK_VIDEO_DECODER -> SettingsPlaybackChoicePage(settingsFrame, entry, playbackSettings, player)
                                    SettingsPage.OTHER -> SettingsOtherPage(settingsFrame)
                                    SettingsPage.OTHER_SEARCH -> SettingsOtherSearchPage(otherSettings, searchHistory)
                                    SettingsPage.HISTORY_PLAYBACK -> SettingsHistoryPage(
                                        recentLiveChannelKeys, lastLiveChannelKey, selectedGroup, channels, liveChannelFocusRestoreKey,
                                        lastLiveContentFocusTarget, recentMovieIds, selectedMovieCategoryId, selectedMovieFocusId,
                                        movieBrowseFocusTarget, recentSeriesIds, selectedTvShowCategoryId, selectedTvShowFocusSeriesId,
                                        tvShowBrowseFocusTarget, selectedSeriesInitialSeasonNumber, selectedSeriesInitialEpisodeNumber
                                    )

                                    // Parental control, EPG, about and app update
                                    SettingsPage.PARENTAL_CONTROL -> SettingsParentalControlPage(settingsFrame)
                                    SettingsPage.PARENTAL_PIN_SETUP -> SettingsParentalPinPage(settingsFrame, change = false)
                                    SettingsPage.PARENTAL_PIN_CHANGE -> SettingsParentalPinPage(settingsFrame, change = true)
                                    SettingsPage.PARENTAL_PIN_INPUT_METHOD -> SettingsParentalInputMethodPage()
                                    SettingsPage.PARENTAL_UNLOCK_POLICY -> SettingsParentalUnlockPolicyPage()
                                    SettingsPage.EPG -> SettingsEpgPage(settingsFrame, epgDataRevision, epgUpdateStatus, epgTimeOffsetMinutes) { updateEpgNow(background = false) }
                                    SettingsPage.EPG_SOURCES -> SettingsEpgSourcesPage(settingsFrame)
                                    SettingsPage.EPG_ADD_SOURCE -> SettingsEpgAddSourcePage(settingsFrame)
                                    SettingsPage.EPG_TIME_OFFSET -> SettingsEpgTimeOffsetPage(epgTimeOffsetMinutes)
                                    SettingsPage.EPG_PAST_DAYS -> SettingsEpgPastDaysPage()
                                    SettingsPage.ABOUT -> SettingsAboutPage()

                                    else -> Unit
                                }
                            } else if (selectedSection.value == AppSection.LIVE_TV) {
                                Text("${selectedGroup.value} • ${channels.value.size} channels", color = palette.secondaryText)
                                LiveTvGuideScreen(
                                    channelGroups = channelGroups.value,
                                    selectedGroup = selectedGroup,
                                    allChannels = allChannels.value,
                                    channels = channels,
                                    selectedChannel = selectedChannel,
                                    hasPreviewSelection = hasPreviewSelection,
                                    recentLiveChannelKeys = recentLiveChannelKeys,
                                    favouriteLiveChannelKeys = favouriteLiveChannelKeys.value,
                                    restrictedLiveCategories = restrictedLiveCategoriesByPlaylist.value[activePlaylistId.value].orEmpty(),
                                    xtreamServer = savedXtreamServer.value,
                                    xtreamUsername = savedXtreamUsername.value,
                                    xtreamPassword = savedXtreamPassword.value,
                                    epgDataRevision = epgDataRevision.value,
                                    epgTimeOffsetMinutes = epgTimeOffsetMinutes.value,
                                    player = player.value.takeIf { !isLiveFullScreen.value },
                                    channelFocusRestoreKey = liveChannelFocusRestoreKey.value,
                                    channelFocusRestoreRequestId = liveChannelFocusRestoreRequestId.value,
                                    selectedGroupFocusRequestId = selectedGroupFocusRequestId.value,
                                    onChannelLongPress = { channel ->
                                        parentalPinGate.run(context, NavigationOwner.CHANNEL_OPTIONS_PIN, { it.requireChannelOptions }) {
                                            liveChannelMenuTarget.value = channel
                                            pushNavigationOwner(navigationOwners, NavigationOwner.LIVE_CHANNEL_MENU)
                                        }
                                    },
                                    onGroupLongPress = { group, fromRemote ->
                                        val groups = channelGroups.value
                                        val next = groups.getOrNull(groups.indexOf(group) + 1) ?: groups.getOrNull(groups.indexOf(group) - 1)
                                        categoryActionTarget.value = CategoryActionTarget(CategoryActionKind.LIVE_TV, name = group, nextFocusId = next, suppressInitialOkRelease = fromRemote)
                                        pushNavigationOwner(navigationOwners, NavigationOwner.CATEGORY_MENU)
                                    },
                                    onShowNavigationRail = { rootFocusRequestId.value += 1 },
                                    onOpenFullScreen = {
                                        livePlayer()
                                        isLiveFullScreen.value = true
                                        pushNavigationOwner(navigationOwners, NavigationOwner.FULLSCREEN)
                                    },
                                    onChannelSelected = { livePlayer() },
                                    onFocusedChannelChanged = { channel ->
                                        liveChannelFocusRestoreKey.value = channel.storageKey()
                                        lastLiveContentChannelKey.value = channel.storageKey()
                                        lastLiveContentFocusTarget.value = LiveContentFocusTarget.CHANNEL
                                    },
                                    focusRequesters = liveFocusRequesters
                                )
                            } else if (selectedSection.value == AppSection.SEARCH) {
                                // Restricted categories stay out of the results until a PIN unlocked the session.
                                val unlocked = ParentalControlSession.isUnlocked(ParentalControlStore.get(context).copy(enabled = true))
                                fun restricted(byPlaylist: Map<String, List<String>>) =
                                    if (unlocked) emptyList() else byPlaylist[activePlaylistId.value].orEmpty()
                                val restrictedLive = restricted(restrictedLiveCategoriesByPlaylist.value)
                                val movieIds = searchableCategoryIds(searchMovieCategories.value, restricted(restrictedMovieCategoriesByPlaylist.value))
                                val seriesIds = searchableCategoryIds(searchSeriesCategories.value, restricted(restrictedTvShowCategoriesByPlaylist.value))
                                val onPlayMovie = PlayMovieCallback.create(
                                    scope, selectedMovie, selectedMovieFocusId, selectedMovieInfo, isMoviePlaying, navigationOwners,
                                    context, recentMovieIds, selectedMovieFromRestrictedCategory
                                )
                                GlobalSearchScreen(
                                    // Other's Favourite channels first puts the favourites at the head of the results.
                                    liveChannels = remember(allChannels.value, restrictedLive, otherSettings.value, favouriteLiveChannelKeys.value) {
                                        allChannels.value.filter { channel -> restrictedLive.none { it.equals(channel.group, ignoreCase = true) } }
                                            .let { if (otherSettings.value.showFavoriteChannelsFirst) it.sortedWith(FavouriteChannelComparator(mutableStateOf(favouriteLiveChannelKeys.value.toSet()))) else it }
                                            .map { SearchLiveItem(it.number, it.name, it.group) }
                                    },
                                    interactionEnabled = !exitVisible,
                                    movies = remember(searchMoviesCache.value, movieIds) { searchMoviesCache.value.filter { it.categoryId in movieIds } },
                                    series = remember(searchSeriesCache.value, seriesIds) { searchSeriesCache.value.filter { it.categoryId in seriesIds } },
                                    moviesAndShowsEnabled = xtreamSession.value != null,
                                    isCatalogLoading = searchCatalogLoading.value,
                                    catalogError = searchCatalogError.value,
                                    showSearchHistory = otherSettings.value.showSearchHistory,
                                    searchHistory = searchHistory.value,
                                    onSearchCommitted = { query ->
                                        if (otherSettings.value.showSearchHistory) searchHistory.value = OtherSettingsStore.recordSearch(context, query)
                                    },
                                    onLiveSelected = { item ->
                                        // The channel opens in the Live TV guide, selected in its own group; with
                                        // Other's Stay on search screen it plays full screen over Search instead.
                                        allChannels.value.firstOrNull { it.number == item.number && it.name == item.name && it.group == item.group }?.let { channel ->
                                            selectedGroup.value = channel.group
                                            channels.value = channelsForLiveGroup(channel.group, allChannels.value, recentLiveChannelKeys.value, favouriteLiveChannelKeys.value, appAppearanceSettings.value)
                                            selectedChannel.value = channel
                                            hasPreviewSelection.value = true
                                            liveChannelFocusRestoreKey.value = channel.storageKey()
                                            lastLiveContentFocusTarget.value = LiveContentFocusTarget.CHANNEL
                                            liveChannelFocusRestoreRequestId.value += 1
                                            if (otherSettings.value.stayOnSearchScreenWhenSwitchingChannels) {
                                                livePlayer()
                                                isLiveFullScreen.value = true
                                                pushNavigationOwner(navigationOwners, NavigationOwner.FULLSCREEN)
                                            } else {
                                                popNavigationOwner(NavigationOwner.SEARCH_CONTENT, navigationOwners, NavigationOwner.SEARCH_CONTENT)
                                                selectedSection.value = AppSection.LIVE_TV
                                            }
                                        }
                                    },
                                    onMovieSelected = { movie ->
                                        onPlayMovie(movie, inRestrictedCategory(movie.categoryId, searchMovieCategories.value, restrictedMovieCategoriesByPlaylist.value))
                                    },
                                    onSeriesSelected = { openSeriesPage(it, NavigationOwner.SEARCH_CONTENT) }
                                )
                            } else if (selectedSection.value == AppSection.MY_LIST) {
                                val session = xtreamSession.value
                                val onMyListCategory = MyListCategoryChangedCallback.create(myListCategory)
                                val onMyListFocusTarget = MyListFocusTargetChangedCallback.create(myListFocusTarget)
                                val onMyListMovie = MyListMovieSelectedCallback.create(selectedMovie, isMoviePlaying)
                                if (session != null) MyListScreen(
                                    session = session,
                                    catalogMovies = searchMoviesCache.value,
                                    movieCatalogReady = movieCatalogReady.value,
                                    movieCatalogLoading = searchCatalogLoading.value,
                                    movieCatalogError = movieCatalogError.value.ifBlank { null },
                                    catalogSeries = searchSeriesCache.value,
                                    seriesCatalogReady = seriesCatalogReady.value,
                                    seriesCatalogLoading = searchCatalogLoading.value,
                                    seriesCatalogError = seriesCatalogError.value.ifBlank { null },
                                    initialCategory = myListCategory.value,
                                    initialFocusTarget = myListFocusTarget.value,
                                    focusRestoreRequestId = contentFocusRequestId.value, // read again after the player
                                    interactionEnabled = !exitVisible,
                                    posterOnlyMode = posterOnlyBrowseMode.value,
                                    onCategoryChanged = { onMyListCategory(it) },
                                    onFocusTargetChanged = { onMyListFocusTarget(it) },
                                    // Back in My List: its content returns to the rail, the rail asks before exiting.
                                    onShowNavigationDrawer = {
                                        if (navigationOwners.value.lastOrNull() == NavigationOwner.MY_LIST_CONTENT) {
                                            popNavigationOwner(NavigationOwner.MY_LIST_CONTENT, navigationOwners, NavigationOwner.MY_LIST_CONTENT)
                                            rootFocusRequestId.value += 1
                                        } else {
                                            pushNavigationOwner(navigationOwners, NavigationOwner.EXIT_CONFIRMATION)
                                        }
                                    },
                                    onMovieSelected = { onMyListMovie(it) },
                                    onSeriesSelected = { openSeriesPage(it, NavigationOwner.MY_LIST_CONTENT) }
                                )
                            }
                            val session = xtreamSession.value
                            val playlistId = activePlaylistId.value
                            if (selectedSection.value == AppSection.MOVIES && session != null && !isMoviePlaying.value) {
                                val onCategoryChanged = MovieCategoryChangedCallback.create(
                                    selectedMovieCategoryId, selectedMovieFocusId, selectedMovie, selectedMovieInfo,
                                    movieBrowseFocusTarget, movieRestorePosterOnRequest
                                )
                                val onCategoryLongPress = MovieCategoryLongPressCallback.create(
                                    categoryActionTarget, movieBrowseFocusTarget, navigationOwners, NavigationOwner.CATEGORY_MENU, rootRailHasFocus
                                )
                                val onPosterFocusChanged = MoviePosterFocusChangedCallback.create(
                                    selectedMovie, selectedMovieFocusId, selectedMovieInfo, movieBrowseFocusTarget
                                )
                                val onShowNavigationRail = MoviesShowNavigationRailCallback.create(
                                    rootRailHasFocus, FocusRequester.Default, contentRailHidden, movieRestorePosterOnRequest, rootFocusRequestId
                                )
                                val onPlayMovie = PlayMovieCallback.create(
                                    scope, selectedMovie, selectedMovieFocusId, selectedMovieInfo, isMoviePlaying, navigationOwners,
                                    context, recentMovieIds, selectedMovieFromRestrictedCategory
                                )
                                MoviesScreen(
                                    session = session,
                                    providerCategories = searchMovieCategories.value,
                                    categoryListState = movieCategoryListState,
                                    posterGridState = moviePosterGridState,
                                    catalogMovies = searchMoviesCache.value,
                                    isCatalogReady = movieCatalogReady.value,
                                    isCatalogLoading = searchCatalogLoading.value,
                                    catalogError = movieCatalogError.value.ifBlank { null },
                                    movieCategoryId = selectedMovieCategoryId.value,
                                    initialFocusMovieId = selectedMovieFocusId.value,
                                    recentWatchedIds = recentMovieIds.value.ifEmpty { null },
                                    hiddenCategoryNames = hiddenMovieCategoriesByPlaylist.value[playlistId].orEmpty(),
                                    restrictedCategoryNames = restrictedMovieCategoriesByPlaylist.value[playlistId].orEmpty(),
                                    // The categories take the focus back only while they are the target, so a poster
                                    // restored after the player keeps it.
                                    navigationRailVisible = rootRailHasFocus.value || movieBrowseFocusTarget.value == BrowseContentFocusTarget.POSTER,
                                    focusRequestId = contentFocusRequestId.value,
                                    posterViewActive = movieRestorePosterOnRequest.value,
                                    posterListInteractionEnabled = owners.lastOrNull() != NavigationOwner.CATEGORY_MENU,
                                    posterOnlyMode = posterOnlyBrowseMode.value,
                                    onCategoryChanged = { onCategoryChanged(it) },
                                    onCategoryFocusEntered = MovieCategoryFocusEnteredCallback.create(movieBrowseFocusTarget, rootRailHasFocus).let { f -> { f() } },
                                    onCategoryLongPress = { id, name, fromRemote, next -> onCategoryLongPress(id, name, fromRemote, next) },
                                    onPosterViewOpened = MoviePosterViewOpenedCallback.create(
                                        movieBrowseFocusTarget, movieRestorePosterOnRequest, rootRailHasFocus
                                    ).let { f -> { f() } },
                                    onPosterFocusChanged = { onPosterFocusChanged(it) },
                                    onShowNavigationRail = {
                                        popNavigationOwner(NavigationOwner.MOVIES_CONTENT, navigationOwners, NavigationOwner.MOVIES_CONTENT)
                                        onShowNavigationRail()
                                    },
                                    onPlayMovie = { movie, restricted -> onPlayMovie(movie, restricted) }
                                )
                            }
                            val openSeries = selectedSeries.value
                            if (selectedSection.value == AppSection.TV_SHOWS && session != null && openSeries != null) {
                                if (!isSeriesEpisodePlaying.value) {
                                    val onEpisodeSelected = EpisodeSelectedCallback.create(
                                        scope, pendingEpisodeStart, pendingEpisodeSeriesId, context, pendingEpisodeResumePosition,
                                        selectedSeriesInitialSeasonNumber, selectedSeriesInitialEpisodeNumber, selectedSeriesEpisode, player,
                                        selectedSeriesFromRestrictedCategory, selectedSeries, recentSeriesIds, isSeriesEpisodePlaying
                                    )
                                    SeriesDetailScreen(
                                        session, openSeries, selectedSeriesInitialSeasonNumber.value, selectedSeriesInitialEpisodeNumber.value,
                                        onEpisodeSelected = { onEpisodeSelected(it) }
                                    ) {
                                        selectedSeries.value = null
                                        contentRailHidden.value = false
                                        contentFocusRequestId.value += 1
                                    }
                                }
                            } else if (selectedSection.value == AppSection.TV_SHOWS && session != null) {
                                LaunchedEffect(session) { recentSeriesIds.value = PlaylistSettings.getRecentSeriesIds(context) }
                                val isLoadingTvShowCategories = remember { mutableStateOf(false) }
                                val onProviderCategoriesLoaded = TvShowProviderCategoriesLoadedCallback.create(
                                    activePlaylistId, context, searchSeriesCategories, storedTvShowCategoriesByPlaylist,
                                    restrictedTvShowCategoriesByPlaylist, isLoadingTvShowCategories, seriesCatalogError
                                )
                                val onCategoryChanged = TvShowCategoryChangedCallback.create(
                                    selectedTvShowCategoryId, selectedTvShowFocusSeriesId, selectedSeries, tvShowBrowseFocusTarget,
                                    tvShowRestorePosterOnRequest, rootRailHasFocus
                                )
                                val onCategoryLongPress = TvShowCategoryLongPressCallback.create(
                                    categoryActionTarget, tvShowBrowseFocusTarget, navigationOwners, NavigationOwner.CATEGORY_MENU, rootRailHasFocus
                                )
                                val onSeriesFocused = SeriesFocusedCallback.create(
                                    selectedTvShowFocusSeriesId, tvShowBrowseFocusTarget, tvShowRestorePosterOnRequest, rootRailHasFocus
                                )
                                val onShowNavigationRail = TvShowsShowNavigationRailCallback.create(
                                    rootRailHasFocus, FocusRequester.Default, contentRailHidden, tvShowRestorePosterOnRequest, rootFocusRequestId
                                )
                                val onSeriesSelected = SeriesSelectedCallback.create(
                                    scope, selectedSeries, selectedTvShowFocusSeriesId, selectedSeriesFromRestrictedCategory,
                                    selectedSeriesInitialSeasonNumber, selectedSeriesInitialEpisodeNumber, tvShowRestorePosterOnRequest,
                                    context, recentSeriesIds, navigationOwners, rootRailHasFocus, contentRailHidden
                                )
                                TvShowsScreen(
                                    session = session,
                                    providerCategories = searchSeriesCategories.value,
                                    categoryListState = tvShowCategoryListState,
                                    posterGridState = tvShowPosterGridState,
                                    catalogSeries = searchSeriesCache.value,
                                    catalogReady = seriesCatalogReady.value,
                                    catalogLoading = searchCatalogLoading.value,
                                    catalogError = seriesCatalogError.value.ifBlank { null },
                                    initialCategoryId = selectedTvShowCategoryId.value,
                                    initialFocusSeriesId = selectedTvShowFocusSeriesId.value,
                                    recentWatchedIds = recentSeriesIds.value,
                                    hiddenCategoryNames = hiddenTvShowCategoriesByPlaylist.value[playlistId].orEmpty(),
                                    restrictedCategoryNames = restrictedTvShowCategoriesByPlaylist.value[playlistId].orEmpty(),
                                    navigationRailVisible = rootRailHasFocus.value || tvShowBrowseFocusTarget.value == BrowseContentFocusTarget.POSTER,
                                    focusRestoreRequestId = contentFocusRequestId.value,
                                    restorePosterFocusOnRequest = tvShowRestorePosterOnRequest.value,
                                    interactionEnabled = owners.lastOrNull() != NavigationOwner.CATEGORY_MENU,
                                    posterOnlyMode = posterOnlyBrowseMode.value,
                                    onProviderCategoriesLoaded = { onProviderCategoriesLoaded(it) },
                                    onCategoryChanged = { onCategoryChanged(it) },
                                    onCategoryFocusEntered = TvShowCategoryFocusEnteredCallback.create(tvShowBrowseFocusTarget, rootRailHasFocus).let { f -> { f() } },
                                    onCategoryLongPress = { id, name, fromRemote, next -> onCategoryLongPress(id, name, fromRemote, next.orEmpty()) },
                                    onCategoryCommitted = TvShowCategoryCommittedCallback.create(tvShowBrowseFocusTarget).let { f -> { f() } },
                                    onContentFocusEntered = TvShowContentFocusEnteredCallback.create(
                                        tvShowBrowseFocusTarget, tvShowRestorePosterOnRequest, rootRailHasFocus
                                    ).let { f -> { f() } },
                                    onSeriesFocused = { onSeriesFocused(it) },
                                    onShowNavigationRail = {
                                        popNavigationOwner(NavigationOwner.TV_SHOWS_CONTENT, navigationOwners, NavigationOwner.TV_SHOWS_CONTENT)
                                        onShowNavigationRail()
                                    },
                                    onSeriesSelected = { series, fromContinueWatching, restricted -> onSeriesSelected(series, fromContinueWatching, restricted) }
                                )
                            }
                        }
                    }
                }
            }
            val menuTarget = categoryActionTarget.value
            val liveMenuFocus = if (menuTarget?.kind == CategoryActionKind.LIVE_TV) "group:" + menuTarget.name else null
            if (menuTarget != null && owners.lastOrNull() == NavigationOwner.CATEGORY_MENU) CategoryActionMenu(
                categoryName = menuTarget.name,
                suppressInitialOkRelease = menuTarget.suppressInitialOkRelease,
                onHideCategory = HideCategoryCallback.create(
                    menuTarget, scope, context, categoryActionTarget, hiddenLiveCategoriesByPlaylist, activePlaylistId,
                    allLiveGuideGroups, liveChannelsByGroupCache, channelGroups, allChannels, selectedGroup, liveChannelsByKeyCache,
                    recentLiveChannelKeys, favouriteLiveChannelKeys, channels, hiddenMovieCategoriesByPlaylist, NavigationOwner.CATEGORY_MENU,
                    selectedMovieCategoryId, selectedMovieFocusId, hiddenTvShowCategoriesByPlaylist, selectedTvShowCategoryId,
                    selectedTvShowFocusSeriesId, navigationOwners, selectedGroupFocusRequestId, rootFocusRequestId,
                    liveCategoryHasFocus, liveGuideHasFocus, liveProgramHasFocus, movieBrowseFocusTarget, tvShowBrowseFocusTarget,
                    movieRestorePosterOnRequest, tvShowRestorePosterOnRequest, rootRailHasFocus, contentRailHidden, selectedSection
                ).let { action -> { focusLive(liveMenuFocus?.let { "group:" + (menuTarget.nextFocusId ?: ALL_CHANNELS_GROUP) }); action() } },
                onRestrictCategory = RestrictCategoryCallback.create(
                    menuTarget, scope, context, categoryActionTarget, activePlaylistId, restrictedLiveCategoriesByPlaylist,
                    restrictedMovieCategoriesByPlaylist, restrictedTvShowCategoriesByPlaylist, selectedGroupFocusRequestId,
                    rootFocusRequestId, liveCategoryHasFocus, liveGuideHasFocus, liveProgramHasFocus, liveRestrictedCategoryLockedFocus,
                    movieBrowseFocusTarget, tvShowBrowseFocusTarget, movieRestorePosterOnRequest, tvShowRestorePosterOnRequest,
                    navigationOwners, NavigationOwner.CATEGORY_MENU, rootRailHasFocus, contentRailHidden, selectedSection,
                    selectedGroup, channelGroups, channels, allChannels, selectedMovieCategoryId, selectedMovieFocusId,
                    selectedTvShowCategoryId, selectedTvShowFocusSeriesId, hiddenLiveCategoriesByPlaylist,
                    hiddenMovieCategoriesByPlaylist, hiddenTvShowCategoriesByPlaylist, recentLiveChannelKeys, favouriteLiveChannelKeys
                ).let { action -> { focusLive(liveMenuFocus); action() } },
                onDismiss = CategoryMenuDismissCallback.create(
                    menuTarget, categoryActionTarget, NavigationOwner.CATEGORY_MENU, navigationOwners, selectedGroupFocusRequestId,
                    liveCategoryHasFocus, movieBrowseFocusTarget, tvShowBrowseFocusTarget, rootFocusRequestId, liveGuideHasFocus,
                    liveProgramHasFocus, movieRestorePosterOnRequest, tvShowRestorePosterOnRequest, rootRailHasFocus, contentRailHidden
                ).let { action -> { focusLive(liveMenuFocus); action() } }
            )
            val menuChannel = liveChannelMenuTarget.value
            if (menuChannel != null && owners.lastOrNull() == NavigationOwner.LIVE_CHANNEL_MENU) LiveChannelActionMenu(
                channelName = channelDisplayName(menuChannel.name),
                isFavourite = menuChannel.storageKey() in favouriteLiveChannelKeys.value,
                onToggleFavourite = {
                    focusLive(menuChannel.storageKey())
                    val key = menuChannel.storageKey()
                    scope.launch {
                        favouriteLiveChannelKeys.value = if (key in favouriteLiveChannelKeys.value) {
                            PlaylistSettings.removeFavouriteLiveChannelKey(context, key)
                        } else {
                            PlaylistSettings.addFavouriteLiveChannelKey(context, key)
                        }
                        channels.value = channelsForLiveGroup(selectedGroup.value, allChannels.value, recentLiveChannelKeys.value, favouriteLiveChannelKeys.value)
                    }
                    liveChannelMenuTarget.value = null
                    popNavigationOwner(NavigationOwner.LIVE_CHANNEL_MENU, navigationOwners, NavigationOwner.LIVE_CHANNEL_MENU)
                },
                onHideChannel = HideChannelCallback.create(
                    menuChannel, scope, liveChannelMenuTarget, hiddenLiveChannelKeys, allChannels, channels, context, activePlaylistId,
                    hiddenLiveChannels, navigationOwners, NavigationOwner.LIVE_CHANNEL_MENU, liveChannelFocusRestoreKey,
                    lastLiveContentChannelKey, lastLiveContentFocusTarget, liveCategoryHasFocus, liveGuideHasFocus, liveProgramHasFocus,
                    liveRestoreIntoProgram, liveChannelFocusRestoreRequestId, liveChannelFocusRestorePending, selectedGroupFocusRequestId
                ).let { action -> { focusLive(channels.value.getOrNull(channels.value.indexOf(menuChannel) + 1)?.storageKey() ?: channels.value.getOrNull(channels.value.indexOf(menuChannel) - 1)?.storageKey()); action() } },
                onDismiss = {
                    focusLive(menuChannel.storageKey())
                    liveChannelMenuTarget.value = null
                    popNavigationOwner(NavigationOwner.LIVE_CHANNEL_MENU, navigationOwners, NavigationOwner.LIVE_CHANNEL_MENU)
                    liveChannelFocusRestoreRequestId.value += 1
                }
            )
            ParentalPinGatePrompt(parentalPinGate, navigationOwners)
            StartupUpdatePrompt()
            if (exitVisible) ExitConfirmation(
                onYes = { (context as? Activity)?.finish() },
                onNo = { popNavigationOwner(NavigationOwner.EXIT_CONFIRMATION, navigationOwners, NavigationOwner.EXIT_CONFIRMATION) }
            )
            // The players cover the screen; leaving one returns to the page it was opened from.
            val fullScreenPlayer = player.value
            if (isLiveFullScreen.value && fullScreenPlayer != null) FullScreenPlayer(
                fullScreenPlayer, selectedChannel, channels.value, recentLiveChannelKeys, savedXtreamServer.value,
                savedXtreamUsername.value, savedXtreamPassword.value, epgTimeOffsetMinutes.value
            ) {
                focusLive(selectedChannel.value?.storageKey())
                isLiveFullScreen.value = false
                popNavigationOwner(NavigationOwner.FULLSCREEN, navigationOwners, NavigationOwner.FULLSCREEN)
                liveChannelFocusRestoreKey.value = selectedChannel.value?.storageKey().orEmpty()
                liveChannelFocusRestoreRequestId.value += 1
                if (selectedSection.value != AppSection.LIVE_TV) rootFocusRequestId.value += 1 // Search stayed under it
            }
            val playingMovie = selectedMovie.value
            if (isMoviePlaying.value && playingMovie != null) MoviePlayerScreen(
                playingMovie, playbackSettings.value, selectedMovieFromRestrictedCategory, recentMovieIds, movieProgressRevision
            ) {
                isMoviePlaying.value = false
                popNavigationOwner(NavigationOwner.FULLSCREEN, navigationOwners, NavigationOwner.FULLSCREEN)
                if (selectedSection.value == AppSection.MOVIES || selectedSection.value == AppSection.MY_LIST) contentFocusRequestId.value += 1 else rootFocusRequestId.value += 1
            }
            val onEpisodeStart = EpisodeStartCallback.create(
                scope, selectedSeriesInitialSeasonNumber, context, selectedSeriesInitialEpisodeNumber, selectedSeriesEpisode,
                player, selectedSeriesFromRestrictedCategory, selectedSeries, recentSeriesIds, pendingEpisodeStart,
                pendingEpisodeSeriesId, pendingEpisodeResumePosition, isSeriesEpisodePlaying
            )
            val resumeEpisode = pendingEpisodeStart.value
            if (resumeEpisode != null) ResumePlaybackPrompt(
                title = resumeEpisode.title,
                positionMs = pendingEpisodeResumePosition.value ?: 0L,
                onResume = { onEpisodeStart(resumeEpisode, pendingEpisodeResumePosition.value ?: 0L) },
                onStartOver = {
                    pendingEpisodeSeriesId.value?.let { seriesId ->
                        scope.launch { clearSeriesEpisodeProgress(context, seriesId, resumeEpisode) }
                    }
                    onEpisodeStart(resumeEpisode, 0L)
                },
                onCancel = { pendingEpisodeStart.value = null }
            )
            val playingEpisode = selectedSeriesEpisode.value
            val playingSeries = selectedSeries.value
            if (isSeriesEpisodePlaying.value && playingEpisode != null && playingSeries != null) SeriesEpisodePlayerScreen(
                playingSeries, playingEpisode, pendingEpisodeResumePosition.value ?: 0L, playbackSettings.value
            ) {
                isSeriesEpisodePlaying.value = false
                if (selectedSection.value != AppSection.TV_SHOWS) rootFocusRequestId.value += 1
            }
        }
    }
}

/** The root rail; moving the focus onto a section opens it, OK or a tap opens Settings or Exit. */
@Composable
private fun RootRail(
    selectedSection: MutableState<AppSection?>,
    settingsVisible: Boolean,
    rootRailHasFocus: MutableState<Boolean>,
    rootFocusRequestId: Int,
    onSelect: (RailIconType) -> Unit
) {
    val palette = BrarirenThemeState.palette
    val requesters = remember { RailIconType.entries.associateWith { FocusRequester() } }
    fun current() = if (settingsVisible) RailIconType.SETTINGS else RailIconType.valueOf((selectedSection.value ?: AppSection.LIVE_TV).name)
    // No section is open while the first playlist activates: the rail takes the focus once the start section is set.
    LaunchedEffect(rootFocusRequestId) {
        if (settingsVisible || selectedSection.value != null) runCatching { requesters.getValue(current()).requestFocus() }
    }
    // Focus entering the rail, also when a focused screen leaves, lands on the open section.
    Column(
        Modifier.width(180.dp).fillMaxHeight().background(palette.sidePanel).padding(vertical = 24.dp)
            .focusProperties { onEnter = { requesters.getValue(current()).requestFocus() } }.focusGroup(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        for (type in RailIconType.entries) {
            val focused = remember { mutableStateOf(false) }
            val selected = if (settingsVisible) type == RailIconType.SETTINGS else selectedSection.value?.name == type.name
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp)
                    .focusRequester(requesters.getValue(type))
                    .onFocusChanged {
                        focused.value = it.isFocused
                        if (it.isFocused) rootRailHasFocus.value = true
                        if (it.isFocused && !settingsVisible && type != RailIconType.SETTINGS && type != RailIconType.EXIT) {
                            selectedSection.value = AppSection.valueOf(type.name)
                        }
                    }
                    // Focusable in touch mode too (a clickable alone is not), so the remote reaches the rail after a touch.
                    .focusProperties { canFocus = true }
                    .clickable { onSelect(type) }
                    .background(if (focused.value) palette.focusSurface else if (selected) palette.control else palette.sidePanel)
                    .border(1.dp, if (selected) palette.accent else palette.sidePanel)
                    .padding(12.dp)
            ) {
                Text(railLabel(type), color = if (focused.value) palette.focusText else palette.primaryText)
            }
        }
    }
}

@Composable
private fun ExitConfirmation(onYes: () -> Unit, onNo: () -> Unit) {
    val palette = BrarirenThemeState.palette
    val noFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { noFocus.requestFocus() } }
    Box(Modifier.fillMaxSize().background(palette.background.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
        Column(Modifier.background(palette.panel).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Exit BrariRen?", color = palette.primaryText, fontSize = 24.sp)
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Button(onClick = onYes) { Text("Yes") }
                Button(onClick = onNo, modifier = Modifier.focusRequester(noFocus)) { Text("No") }
            }
        }
    }
}

/** First-run and rail/settings page that adds an Xtream login or an M3U URL. */
@Composable
private fun AddPlaylistPage(
    isLoading: MutableState<Boolean>,
    error: MutableState<String>,
    onAddXtream: (String, String, String, String) -> Unit,
    onAddM3u: (String, String) -> Unit
) {
    val palette = BrarirenThemeState.palette
    val m3u = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val server = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val firstField = remember { FocusRequester() }
    LaunchedEffect(m3u.value) { runCatching { firstField.requestFocus() } }
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Add playlist", color = palette.primaryText, fontSize = 28.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { m3u.value = false }) { Text(if (!m3u.value) "• Xtream" else "Xtream") }
            Button(onClick = { m3u.value = true }) { Text(if (m3u.value) "• M3U URL" else "M3U URL") }
        }
        OutlinedTextField(name.value, { name.value = it }, Modifier.focusRequester(firstField), label = { Text("Name") }, singleLine = true)
        if (m3u.value) {
            OutlinedTextField(url.value, { url.value = it }, label = { Text("Playlist URL") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        } else {
            OutlinedTextField(server.value, { server.value = it }, label = { Text("Server") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            OutlinedTextField(username.value, { username.value = it }, label = { Text("Username") }, singleLine = true)
            OutlinedTextField(password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
        }
        Button(
            enabled = !isLoading.value,
            onClick = {
                error.value = ""
                if (m3u.value) onAddM3u(name.value, url.value) else onAddXtream(name.value, server.value, username.value, password.value)
            }
        ) { Text(if (isLoading.value) "Connecting..." else "Connect") }
        if (error.value.isNotBlank()) Text(error.value, color = palette.accent)
    }
}
