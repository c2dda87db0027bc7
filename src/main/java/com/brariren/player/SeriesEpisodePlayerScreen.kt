/*
 * The episode player. startEpisodePlayback (called by PlayEpisodeWithResume, or after the resume
 * prompt) makes an episode the selected one; SeriesEpisodePlayerScreen then plays its stream URL
 * from the chosen position in an ExoPlayer built from the playback settings. Overlay, shuttle
 * seek, audio / subtitle / screen-size menus, idle hiding and taps work as in the movie player.
 * Progress, with the series' last-episode pointer, is saved every ten seconds past the first
 * thirty and on leaving; completion clears the episode's progress, and at the end the player
 * closes back to the series page.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.compose.PlayerSurface
import androidx.media3.ui.compose.SURFACE_TYPE_SURFACE_VIEW
import androidx.media3.ui.compose.modifiers.resizeWithContentScale
import androidx.media3.ui.compose.state.rememberPresentationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Makes [episode] of series [seriesId] the one playing, from [startPositionMs]: the app's own
 * player is paused, the series page is pointed at the episode (so Back returns to it), the pending
 * resume prompt is answered (its position stays as the player's start), and unless the series
 * came from a restricted category it is recorded in recent series and continue watching.
 */
fun startEpisodePlayback(
    scope: CoroutineScope,
    selectedSeriesInitialSeasonNumber: MutableState<Int?>,
    selectedSeriesInitialEpisodeNumber: MutableState<Int?>,
    selectedSeriesEpisode: MutableState<SeriesEpisodePlayback?>,
    player: MutableState<ExoPlayer?>,
    selectedSeriesFromRestrictedCategory: MutableState<Boolean>,
    selectedSeries: MutableState<XtreamSeries?>,
    context: Context,
    recentSeriesIds: MutableState<List<Int>>,
    pendingEpisodeStart: MutableState<SeriesEpisodePlayback?>,
    pendingEpisodeSeriesId: MutableState<Int?>,
    pendingEpisodeResumePosition: MutableState<Long?>,
    isSeriesEpisodePlaying: MutableState<Boolean>,
    episode: SeriesEpisodePlayback,
    seriesId: Int,
    startPositionMs: Long
) {
    // The null case is when the app's own player does not exist yet; then there is nothing to
    // pause and the rest still runs.
    player.value?.pause()
    selectedSeriesInitialSeasonNumber.value = episode.seasonNumber
    selectedSeriesInitialEpisodeNumber.value = episode.episodeNumber
    // Only the prompt's episode is cleared; the series id and the position written next stay set,
    // so the chosen start position remains readable after the prompt closes.
    pendingEpisodeStart.value = null
    pendingEpisodeSeriesId.value = seriesId
    pendingEpisodeResumePosition.value = startPositionMs
    selectedSeriesEpisode.value = episode
    isSeriesEpisodePlaying.value = true
    if (!selectedSeriesFromRestrictedCategory.value) {
        // selectedSeries may be null, in which case continue watching gets nothing, while the
        // recent-series list below still records seriesId because it is passed separately.
        selectedSeries.value?.let { ContinueWatchingStore.recordSeries(context, it) }
        // recordRecentSeriesId runs in the coroutine, and its returned list replaces
        // recentSeriesIds as a whole rather than being merged with the current value.
        scope.launch { recentSeriesIds.value = PlaylistSettings.recordRecentSeriesId(context, seriesId) }
    }
}

/** Plays [episode] of [series] from [startPositionMs]; [onBack] returns to the series page. */
@Composable
fun SeriesEpisodePlayerScreen(
    series: XtreamSeries,
    episode: SeriesEpisodePlayback,
    startPositionMs: Long,
    playbackSettings: PlaybackSettings,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Saves outlive the screen: the last one is started while it leaves composition.
    val saveScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    // Keyed on episode, so each save carries the episode this screen was built for. Every call
    // starts its own save on saveScope, so overlapping saves do not cancel one another.
    val onProgressChanged: (Long, Long) -> Unit = remember(episode) {
        { position, duration ->
            saveScope.launch { saveEpisodeProgress(context, series.seriesId, episode, position, duration) }
        }
    }
    // One player per episode: a new episode rebuilds it, but a new startPositionMs alone does not,
    // because the position is applied only here through setMediaItem before prepare starts
    // loading.
    val player = remember(episode) {
        buildBrarirenPlayer(context, playbackSettings).apply {
            setMediaItem(MediaItem.fromUri(episode.streamUrl), startPositionMs)
            prepare()
        }
    }
    // Holds the player for PlayerReleaseDisposable, which also receives the error listener when
    // this effect is disposed.
    val playerState = remember(player) { mutableStateOf<Player>(player) }
    // Set by any PlaybackException reported to errorListener; the error prompt below reads it, and
    // Retry sets it back to false before calling prepare again on the same player.
    val showError = remember(player) { mutableStateOf(false) }
    val errorListener = remember(player) {
        object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                showError.value = true
            }
        }
    }
    // Declared before the progress listener, so it is disposed after it: the position is saved
    // first, then the player is released.
    DisposableEffect(player) {
        // Added on attach, so errors that arrive before the progress listener is registered still
        // show the prompt.
        player.addListener(errorListener)
        PlayerReleaseDisposable(errorListener, playerState)
    }

    // These per-player values are filled by SeriesEpisodePlayerListener and the poller, and they
    // start over whenever the episode, and so the player, changes.
    val audioTracks = remember(player) { mutableStateOf(emptyList<SeriesTrackOption>()) }
    val subtitleTracks = remember(player) { mutableStateOf(emptyList<SeriesTrackOption>()) }
    val subtitlesOff = remember(player) { mutableStateOf(false) }
    val isPlaying = remember(player) { mutableStateOf(false) }
    // One flag shared by the listener, the progress reporter and RemoveProgressListener, so all
    // three see the same answer to whether completion was already reported.
    val completionReported = remember(player) { mutableStateOf(false) }
    val subtitleLines = remember(player) { mutableStateOf(emptyList<String>()) }
    // Starts at startPositionMs so the overlay shows the resume point before the first poll;
    // duration stays 0 until the poller reads one.
    val currentPosition = remember(player) { mutableLongStateOf(startPositionMs) }
    val duration = remember(player) { mutableLongStateOf(0L) }
    // Completion clears the episode's progress; at the very end the player also closes.
    val onCompleted: () -> Unit = remember(player) {
        {
            // Clearing runs on saveScope, so it goes on even if onBack below removes this screen
            // straight away.
            saveScope.launch { clearSeriesEpisodeProgress(context, series.seriesId, episode) }
            // Checked when the callback runs: a completion reported while the player is not yet in
            // STATE_ENDED clears progress but keeps the screen open.
            if (player.playbackState == Player.STATE_ENDED) onBack()
        }
    }
    // Gets onCompleted and completionReported as well as the track, play-state and subtitle
    // holders it fills.
    val listener = remember(player) {
        SeriesEpisodePlayerListener(audioTracks, subtitleTracks, isPlaying, onCompleted, completionReported, subtitleLines)
    }
    DisposableEffect(player) {
        player.addListener(listener)
        // Because this effect is declared after the error effect, it is disposed first, so
        // RemoveProgressListener gets the player while it is still unreleased.
        RemoveProgressListener(player, listener, onProgressChanged, completionReported)
    }
    // The polled position and duration drive the overlay, and isPlaying is passed here as well as
    // to the listener.
    LaunchedEffect(player) { pollSeriesPlayerState(player, currentPosition, duration, isPlaying) }
    // The periodic saves use the same onProgressChanged and completionReported as disposal, so
    // both save paths write through one callback.
    LaunchedEffect(player) { reportSeriesPlaybackProgress(player, onCompleted, onProgressChanged, completionReported) }

    // The overlay is shown when a new episode opens, and the idle effect below hides it later.
    val showOverlay = remember(player) { mutableStateOf(true) }
    val overlayActivityId = remember(player) { mutableStateOf(0) }
    val showPlayerSettings = remember(player) { mutableStateOf(false) }
    val settingsActivityId = remember(player) { mutableStateOf(0) }
    val activeMenu = remember(player) { mutableStateOf<SeriesTrackMenu?>(null) }
    val shuttleDirection = remember(player) { mutableStateOf(0) }
    val shuttleSpeed = remember(player) { mutableStateOf(0) }
    val retryStatus = remember(player) { mutableStateOf<String?>(null) }
    // Not keyed on player, so the chosen screen size carries over when the episode changes.
    val scaleMode = remember { mutableStateOf(SeriesVideoScaleMode.FIT) }
    val rootFocusRequester = remember { FocusRequester() }
    val playFocusRequester = remember { FocusRequester() }
    // Built per player; it captures onBack and the shuttle state that the seek loop below reads.
    val transport = remember(player) { VodTransport(player, shuttleDirection, shuttleSpeed, onBack) }
    val shuttleFrames = rememberShuttleFrames(player)

    // Restarted whenever the shuttle direction or speed changes, so each run of the loop sees a
    // single direction and speed.
    LaunchedEffect(player, shuttleDirection.value, shuttleSpeed.value) {
        shuttleSeekLoop(player, shuttleFrames, shuttleDirection, shuttleSpeed, currentPosition)
    }
    LaunchedEffect(player) { retryStalledPlayback(player, showError, shuttleDirection, retryStatus) }
    // Each change of a key restarts the idle wait, so increasing overlayActivityId after a key
    // press or gesture postpones hiding.
    LaunchedEffect(showOverlay.value, overlayActivityId.value, showPlayerSettings.value, activeMenu.value) {
        hideOverlayAfterIdle(showOverlay, showPlayerSettings, activeMenu)
    }
    // settingsActivityId is also given to PlayerSettingsKeyHandler, so key presses inside the
    // settings menu restart this timer.
    LaunchedEffect(showPlayerSettings.value, settingsActivityId.value) {
        hidePlayerSettingsAfterIdle(showPlayerSettings, activeMenu, showOverlay)
    }
    LaunchedEffect(showOverlay.value, showPlayerSettings.value, showError.value) {
        syncPlayerFocus(showError, rootFocusRequester, showOverlay, showPlayerSettings, playFocusRequester, rootFocusRequester)
    }
    DisposableEffect(transport) {
        // The handler is app-wide; the overlay is revealed only for keys that transport reports as
        // handled.
        PlayerRemoteControlBridge.handler = { keyCode ->
            transport.remoteKey(keyCode).also { handled -> if (handled) revealOverlay(showOverlay, overlayActivityId) }
        }
        RemoteControlHandlerReset()
    }
    DisposableEffect(onBack) {
        // Back first closes an open menu or settings panel and shows the overlay again; only a
        // second Back leaves. Either way it returns true, so the event counts as consumed.
        val backHandler: () -> Boolean = {
            if (activeMenu.value != null || showPlayerSettings.value) {
                activeMenu.value = null
                showPlayerSettings.value = false
                revealOverlay(showOverlay, overlayActivityId)
            } else {
                onBack()
            }
            true
        }
        PlayerBackControlBridge.handler = backHandler
        // The handler is cleared only when it is still this one, so one installed later by another
        // screen is left in place.
        onDispose { if (PlayerBackControlBridge.handler === backHandler) PlayerBackControlBridge.handler = null }
    }

    val presentation = rememberPresentationState(player)
    // 0 means a menu is open, 1 means only the overlay is showing, 2 means nothing is showing;
    // pointerInput is keyed on this value, so the tap handler is replaced when the mode changes.
    val tapMode = when {
        activeMenu.value != null || showPlayerSettings.value -> 0
        showOverlay.value -> 1
        else -> 2
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(tapMode) {
                when (tapMode) {
                    0 -> closeMenusOnTap(activeMenu, showPlayerSettings, showOverlay, overlayActivityId)
                    1 -> hideOverlayOnTap(showOverlay)
                    else -> revealOverlayOnGesture(showOverlay, overlayActivityId)
                }
            }
            .onPreviewKeyEvent(remember { PlayerSettingsKeyHandler(showPlayerSettings, settingsActivityId) })
            .onKeyEvent(remember(player) { PlayerKeyHandler(showOverlay, showError, overlayActivityId) })
            .focusRequester(rootFocusRequester)
            .focusable()
    ) {
        // Scaled by the chosen screen-size mode against the video size that presentation reports.
        PlayerSurface(
            player,
            Modifier.align(Alignment.Center).resizeWithContentScale(scaleMode.value.contentScale, presentation.videoSizeDp),
            SURFACE_TYPE_SURFACE_VIEW
        )
        // Subtitles are drawn as Compose text from the cue lines the listener collects; turning
        // them off hides them here and also disables the text track.
        if (subtitleLines.value.isNotEmpty() && !subtitlesOff.value) {
            Text(
                subtitleLines.value.joinToString("\n"),
                color = Color.White,
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = if (showOverlay.value) 170.dp else 40.dp)
                    .background(Color(0x99000000)).padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
        if (showOverlay.value) {
            // For season 1, episode 2 titled "Pilot" this reads like "Show · S1 E2 · Pilot".
            VodPlayerOverlay(
                title = "${series.name} · S${episode.seasonNumber} E${episode.episodeNumber} · ${episode.title}",
                positionMs = currentPosition.longValue,
                durationMs = duration.longValue,
                isPlaying = isPlaying.value,
                shuttleDirection = shuttleDirection.value,
                shuttleSpeed = shuttleSpeed.value,
                retryStatus = retryStatus.value,
                playFocusRequester = playFocusRequester,
                transport = transport,
                menus = SeriesTrackMenu.entries.map { menu ->
                    seriesMenuLabel(menu) to {
                        // Choosing the menu that is already open closes it and the settings panel;
                        // choosing another menu switches to it and keeps settings shown.
                        val open = activeMenu.value != menu
                        activeMenu.value = if (open) menu else null
                        showPlayerSettings.value = open
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
            // Shown only together with the overlay, and isTouchPlaybackDevice decides whether the
            // button appears.
            TouchPlayerBackButton(isTouchPlaybackDevice(context), onBack, Modifier.align(Alignment.TopStart).padding(16.dp))
        }
        // Hidden while a menu is open, so the side controls do not overlap the panel.
        PlayerTouchSideControls(visible = showOverlay.value && activeMenu.value == null && isTouchPlaybackDevice(context))
        activeMenu.value?.let { menu ->
            SeriesTrackMenuPanel(
                menu = menu,
                tracks = when (menu) {
                    SeriesTrackMenu.AUDIO -> audioTracks.value
                    SeriesTrackMenu.SUBTITLE -> subtitleTracks.value
                    // Screen size has no tracks; its rows come from the scale modes inside the
                    // panel.
                    SeriesTrackMenu.SCREEN_SIZE -> emptyList()
                },
                subtitlesOff = subtitlesOff.value,
                scaleMode = scaleMode,
                onTrackSelected = { option ->
                    val trackType = option.group.type
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
                        .setTrackTypeDisabled(trackType, false)
                        .build()
                    if (trackType == C.TRACK_TYPE_TEXT) subtitlesOff.value = false
                },
                onSubtitlesOff = {
                    subtitlesOff.value = true
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                },
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
        // Dismiss leaves the player through onBack instead of only hiding the prompt.
        if (showError.value) {
            PlaybackErrorPrompt(
                onRetry = {
                    showError.value = false
                    player.prepare()
                },
                onDismiss = onBack
            )
        }
    }
}

/**
 * Used both for the overlay's menu buttons and for the panel heading, so the two always match.
 */
private fun seriesMenuLabel(menu: SeriesTrackMenu): String = when (menu) {
    SeriesTrackMenu.AUDIO -> "Audio"
    SeriesTrackMenu.SUBTITLE -> "Subtitles"
    SeriesTrackMenu.SCREEN_SIZE -> "Screen size"
}

/** The open menu: tracks through TrackRowItemContent (subtitles with "Off" first) or the screen sizes. */
@Composable
private fun SeriesTrackMenuPanel(
    menu: SeriesTrackMenu,
    tracks: List<SeriesTrackOption>,
    subtitlesOff: Boolean,
    scaleMode: MutableState<SeriesVideoScaleMode>,
    onTrackSelected: (SeriesTrackOption) -> Unit,
    onSubtitlesOff: () -> Unit,
    modifier: Modifier
) {
    val listState = rememberLazyListState()
    val focusScope = androidx.compose.runtime.rememberCoroutineScope()
    val includeOff = menu == SeriesTrackMenu.SUBTITLE
    val sizes = if (menu == SeriesTrackMenu.SCREEN_SIZE) SeriesVideoScaleMode.entries else emptyList()
    // Subtitles with two tracks give 1 + 2 + 0 = 3 rows; the screen-size menu gets one row per
    // scale mode, since its track list is empty.
    val rowCount = (if (includeOff) 1 else 0) + tracks.size + sizes.size
    // Rebuilt when the menu or the row count changes, so each row keeps a requester at its own
    // index.
    val rowFocusRequesters = remember(menu, rowCount) { List(rowCount) { FocusRequester() } }
    val trackRow = TrackRowItemContent(
        tracks, includeOff, subtitlesOff && includeOff, rowCount, focusScope, rowFocusRequesters, listState, onTrackSelected
    )
    // Focuses the first row on opening; runCatching absorbs the failure when no row has attached
    // its requester, as happens with zero rows.
    LaunchedEffect(menu, rowCount) { runCatching { rowFocusRequesters.firstOrNull()?.requestFocus() } }
    Column(
        modifier = modifier
            .width(300.dp)
            .fillMaxHeight()
            .background(BrarirenThemeState.palette.panel.copy(alpha = 0.94f))
            .padding(16.dp)
    ) {
        Text(seriesMenuLabel(menu), color = BrarirenThemeState.palette.accent, fontSize = 17.sp)
        // The empty LazyColumn below is still composed; this line is the only content the user
        // sees.
        if (rowCount == 0) Text("No tracks", color = BrarirenThemeState.palette.secondaryText, fontSize = 15.sp)
        LazyColumn(state = listState) {
            if (includeOff) {
                item {
                    // Up does nothing on Off; down moves to row 1, the first track. With no tracks
                    // there is no row 1, and runCatching absorbs the failed lookup.
                    SeriesTrackMenuButton("Off", subtitlesOff, {}, {
                        focusScope.launch { runCatching { rowFocusRequesters[1].requestFocus() } }
                    }, Modifier.focusRequester(rowFocusRequesters[0]), onSubtitlesOff)
                }
            }
            // Track rows come from TrackRowItemContent, which was given includeOff, the shared
            // requesters and the list state.
            items(tracks.size) { index -> trackRow(index, this) }
            // Size rows use index as their requester index directly, which holds because this menu
            // has no Off row and no tracks, so size 0 is row 0.
            items(sizes.size) { index ->
                SeriesTrackMenuButton(
                    sizes[index].label,
                    sizes[index] == scaleMode.value,
                    { if (index > 0) runCatching { rowFocusRequesters[index - 1].requestFocus() } },
                    { if (index + 1 < rowCount) runCatching { rowFocusRequesters[index + 1].requestFocus() } },
                    Modifier.focusRequester(rowFocusRequesters[index])
                ) { scaleMode.value = sizes[index] }
            }
        }
    }
}
