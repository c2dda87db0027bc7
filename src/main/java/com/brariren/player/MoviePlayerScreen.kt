/*
 * The movie player. A movie with saved progress first offers Resume / Start over
 * (ResumePlaybackPrompt); then an ExoPlayer built from the playback settings plays the movie's
 * stream URL from the chosen position. The overlay (title, position, duration, transport row and
 * the audio, subtitle, brightness and screen-size menus, with the My List control beside them)
 * hides after four idle seconds and comes back on keys and taps. The My List control saves the
 * movie to MovieMyListStore ("Add to My List") or takes it out ("Remove from My List"); the browse
 * screens read the store again on return. Progress is saved every ten seconds past the first thirty and again on
 * leaving; the movie is recorded in continue watching when playback starts, and completion (95%
 * or the end) finishes its progress. Stalls go through PlaybackRetryController, failures show
 * PlaybackErrorPrompt. Media keys arrive through PlayerRemoteControlBridge and Back
 * through PlayerBackControlBridge.
 */
package com.brariren.player

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays [movie]. The three states are BrariRenApp's: whether the movie came from a restricted
 * category (its traces are removed at completion), the recent movie ids and the progress revision
 * that the movies screen reads. [onBack] leaves the player.
 */
@Composable
fun MoviePlayerScreen(
    movie: XtreamMovie,
    playbackSettings: PlaybackSettings,
    selectedMovieFromRestrictedCategory: MutableState<Boolean>,
    recentMovieIds: MutableState<List<Int>>,
    movieProgressRevision: MutableState<Int>,
    onBack: () -> Unit,
) {
    // The context reaches every store call below: the progress read, continue watching and My
    // List.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the saved progress has been read (or offered and answered).
    val startPosition = remember(movie.streamId) { mutableStateOf<Long?>(null) }
    // Holds saved progress only when canResume accepts it. Both this and startPosition are keyed
    // on streamId, so a different movie starts again from null and its progress is read afresh.
    val offeredProgress = remember(movie.streamId) { mutableStateOf<SavedPlaybackProgress?>(null) }
    LaunchedEffect(movie.streamId) {
        // A read that throws becomes null instead of failing the effect. When canResume rejects
        // the value, playback starts at 0 with no prompt.
        val saved = runCatching { PlaylistSettings.getMovieProgress(context, movie.streamId) }.getOrNull()
        if (saved.canResume()) offeredProgress.value = saved else startPosition.value = 0L
    }
    // Copied into locals because a MutableState's value cannot be smart-cast. The when below needs
    // start as a Long and offered as non-null.
    val start = startPosition.value
    val offered = offeredProgress.value
    // Read once per movie at first composition. After that, only the My List control below changes
    // it.
    val savedInMyList = remember(movie.streamId) { mutableStateOf(MovieMyListStore.contains(context, movie.streamId)) }
    when {
        // Order matters: once a start position is set, by the read or by either prompt answer, the
        // player replaces the prompt. Until then a black box covers the wait for the read.
        start != null -> {
            // Saves outlive the screen: the last one is started while it leaves composition.
            val saveScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
            // The recent movie id is recorded by BrariRenApp when the movie is chosen.
            LaunchedEffect(movie.streamId) {
                // Movies opened from a restricted category are never recorded in continue
                // watching. Keyed on streamId, so it runs once per movie while this branch stays
                // composed.
                if (!selectedMovieFromRestrictedCategory.value) ContinueWatchingStore.recordMovie(context, movie)
            }
            MoviePlayback(
                title = movie.name,
                streamUrl = movie.streamUrl,
                startPositionMs = start,
                playbackSettings = playbackSettings,
                myListControl = (if (savedInMyList.value) "Remove from My List" else "Add to My List") to {
                    // The state is flipped first and the new value is saved, so state and store
                    // agree. For a saved movie the label reads "Remove from My List"; a press sets
                    // false, calls setSaved with false, and the label becomes "Add to My List".
                    savedInMyList.value = !savedInMyList.value
                    MovieMyListStore.setSaved(context, movie, savedInMyList.value)
                },
                onProgressChanged = { position, duration ->
                    saveScope.launch {
                        // Reports are not merged: each one launches a separate save with the
                        // position and duration it was given.
                        saveMovieProgress(context, movie.streamId, position, duration, movieProgressRevision)
                    }
                },
                onPlaybackCompleted = {
                    saveScope.launch {
                        // Also launched on saveScope. At the end of the stream the player closes
                        // right after this call, and the completion work still runs.
                        finishMovieProgress(
                            context,
                            movie.streamId,
                            selectedMovieFromRestrictedCategory,
                            recentMovieIds,
                            movieProgressRevision
                        )
                    }
                },
                onBack = onBack
            )
        }
        // Resume starts at the saved position. Start over launches the reset on this screen's
        // scope without awaiting it and starts at 0 at once. Cancel leaves without playing.
        offered != null -> ResumePlaybackPrompt(
            title = movie.name,
            positionMs = offered.positionMs,
            onResume = { startPosition.value = offered.positionMs },
            onStartOver = {
                scope.launch { resetMovieProgress(context, movie.streamId, movieProgressRevision) }
                startPosition.value = 0L
            },
            onCancel = onBack
        )
        else -> Box(Modifier.fillMaxSize().background(Color.Black))
    }
}

/**
 * Owns one ExoPlayer while it is composed. Listeners and polling effects turn player events into
 * the states below, timers hide the overlay and settings, and the two bridges route remote keys
 * and Back here while it is shown.
 */
@Composable
private fun MoviePlayback(
    title: String,
    streamUrl: String,
    startPositionMs: Long,
    playbackSettings: PlaybackSettings,
    myListControl: Pair<String, () -> Unit>,
    onProgressChanged: (Long, Long) -> Unit,
    onPlaybackCompleted: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Remembered without keys, so the player keeps the URL, start position and settings of its
    // first composition. A new movie resets startPosition in the caller, which takes MoviePlayback
    // out of composition before another player is built.
    val player = remember {
        buildBrarirenPlayer(context, playbackSettings).apply {
            // The second argument is the start position in milliseconds, so a resumed movie begins
            // loading at its saved point.
            setMediaItem(MediaItem.fromUri(streamUrl), startPositionMs)
            prepare()
        }
    }
    val playerState = remember { mutableStateOf<Player>(player) }
    val showError = remember { mutableStateOf(false) }
    // Remembered so that the instance added to the player is the same one handed to the release
    // disposable. Any player error raises the error prompt, and its Retry calls prepare again.
    val errorListener = remember {
        object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                showError.value = true
            }
        }
    }
    // Declared before the progress listener, so it is disposed after it: the position is saved
    // first, then the player is released.
    DisposableEffect(player) {
        player.addListener(errorListener)
        PlayerReleaseDisposable(errorListener, playerState)
    }

    val audioTracks = remember { mutableStateOf(emptyList<MovieTrackOption>()) }
    val subtitleTracks = remember { mutableStateOf(emptyList<MovieTrackOption>()) }
    val subtitlesOff = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    // Shared by MoviePlayerListener, reportPlaybackProgress and PlayerListenerDisposer, so all
    // three see one completion flag for this player.
    val completionReported = remember { mutableStateOf(false) }
    val subtitleLines = remember { mutableStateOf(emptyList<String>()) }
    // Starts at the requested position, so the overlay shows the resume point before the first
    // poll. Duration stays 0 until the poll reads one.
    val currentPosition = remember { mutableStateOf(startPositionMs) }
    val duration = remember { mutableStateOf(0L) }
    // Completion finishes the progress; at the very end the player also closes.
    val onCompleted = remember {
        {
            onPlaybackCompleted()
            // An early completion, such as one at 95%, leaves the movie playing. Only a player
            // already in STATE_ENDED also closes the screen.
            if (player.playbackState == Player.STATE_ENDED) onBack()
        }
    }
    val listener = remember {
        MoviePlayerListener(audioTracks, subtitleTracks, isPlaying, onCompleted, completionReported, subtitleLines)
    }
    DisposableEffect(player) {
        player.addListener(listener)
        PlayerListenerDisposer(player, listener, onProgressChanged, completionReported)
    }
    // Both loops are keyed on the player. One refreshes position, duration and play state for the
    // overlay; the other passes progress and completion to the callbacks.
    LaunchedEffect(player) { pollPlaybackState(player, currentPosition, duration, isPlaying) }
    LaunchedEffect(player) { reportPlaybackProgress(player, onCompleted, onProgressChanged, completionReported) }

    val showOverlay = remember { mutableStateOf(true) }
    // A counter used only as an effect key: bumping it restarts the overlay's four-second hide
    // timer. settingsActivityId does the same for the settings timer.
    val overlayActivityId = remember { mutableStateOf(0) }
    val showPlayerSettings = remember { mutableStateOf(false) }
    val settingsActivityId = remember { mutableStateOf(0) }
    val activeMenu = remember { mutableStateOf<MovieTrackMenu?>(null) }
    val shuttleDirection = remember { mutableStateOf(0) }
    val shuttleSpeed = remember { mutableStateOf(0) }
    val retryStatus = remember { mutableStateOf<String?>(null) }
    val scaleMode = remember { mutableStateOf(MovieVideoScaleMode.FIT) }
    // Read once; it is -1f when there is no activity or window, which matches the Auto level. A
    // window value outside MOVIE_BRIGHTNESS_LEVELS, say 0.4, gives indexOf -1, so no brightness
    // row shows as selected.
    val originalBrightness = remember { activity?.window?.attributes?.screenBrightness ?: -1f }
    val brightness = remember { mutableStateOf(originalBrightness) }
    val rootFocusRequester = remember { FocusRequester() }
    val playFocusRequester = remember { FocusRequester() }
    // Built once, with the onBack of the first composition.
    val transport = remember { VodTransport(player, shuttleDirection, shuttleSpeed, onBack) }
    val shuttleFrames = rememberShuttleFrames(player)

    // Each change of direction or speed cancels the running loop and starts a new one with the new
    // values.
    LaunchedEffect(shuttleDirection.value, shuttleSpeed.value) {
        shuttleSeekLoop(shuttleFrames, player, shuttleDirection, shuttleSpeed, currentPosition)
    }
    LaunchedEffect(player) { retryStalledPlayback(player, showError, shuttleDirection, retryStatus) }
    // Runs only while the overlay shows with no menu or settings open. Any key change cancels the
    // pending delay, so a key press at 3.5 s restarts the count and the overlay hides at 7.5 s.
    LaunchedEffect(showOverlay.value, overlayActivityId.value, showPlayerSettings.value, activeMenu.value) {
        if (showOverlay.value && !showPlayerSettings.value && activeMenu.value == null) {
            delay(4_000L)
            showOverlay.value = false
        }
    }
    // Menus opened from the overlay set showPlayerSettings too. So four seconds without settings
    // activity close the menu, the settings and the overlay together.
    LaunchedEffect(showPlayerSettings.value, settingsActivityId.value) {
        if (showPlayerSettings.value) {
            delay(4_000L)
            activeMenu.value = null
            showPlayerSettings.value = false
            showOverlay.value = false
        }
    }
    LaunchedEffect(showOverlay.value, showPlayerSettings.value, showError.value) {
        syncPlayerFocus(showError, rootFocusRequester, showOverlay, showPlayerSettings, playFocusRequester, rootFocusRequester)
    }
    DisposableEffect(transport) {
        // Only keys the transport reports as handled reveal the overlay and restart its timer.
        PlayerRemoteControlBridge.handler = { keyCode ->
            transport.remoteKey(keyCode).also { handled -> if (handled) revealOverlay(showOverlay, overlayActivityId) }
        }
        RemoteControlHandlerReset()
    }
    DisposableEffect(onBack) {
        // The first Back closes any open menu or settings and shows the overlay again; only a Back
        // with nothing open leaves the player. It always returns true, so Back never goes past
        // this handler while it is installed.
        val backHandler: () -> Boolean = {
            when {
                activeMenu.value != null || showPlayerSettings.value -> {
                    activeMenu.value = null
                    showPlayerSettings.value = false
                    revealOverlay(showOverlay, overlayActivityId)
                }
                else -> onBack()
            }
            true
        }
        PlayerBackControlBridge.handler = backHandler
        // Cleared only when it is still this handler, so a handler installed by a newer screen in
        // the meantime survives this disposal.
        onDispose { if (PlayerBackControlBridge.handler === backHandler) PlayerBackControlBridge.handler = null }
    }
    DisposableEffect(activity) { ScreenBrightnessRestore(activity, originalBrightness) }

    val presentation = rememberPresentationState(player)
    // Chosen afresh on each composition: with a menu open a tap dismisses it, with the overlay
    // shown a tap hides it, otherwise a tap reveals it. Keying pointerInput on the handler's class
    // and the handler restarts the gesture detector when the mode changes.
    val tapHandler = when {
        activeMenu.value != null || showPlayerSettings.value ->
            PlayerTapMenuDismissHandler(activeMenu, showPlayerSettings, showOverlay, overlayActivityId)
        showOverlay.value -> PlayerTapHideOverlayHandler(showOverlay)
        else -> PlayerTapRevealHandler(showOverlay, overlayActivityId)
    }
    // Preview key events reach this box before the focused child, so PlayerSettingsKeyHandler sees
    // every key first. onKeyEvent only gets keys that no child consumed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(tapHandler::class, tapHandler)
            .onPreviewKeyEvent(remember { PlayerSettingsKeyHandler(showPlayerSettings, settingsActivityId) })
            .onKeyEvent(remember { PlayerKeyHandler(showOverlay, showError, overlayActivityId) })
            .focusRequester(rootFocusRequester)
            .focusable()
    ) {
        // Scales with the chosen mode's ContentScale, using the video size reported by the
        // presentation state.
        PlayerSurface(
            player,
            Modifier.align(Alignment.Center).resizeWithContentScale(scaleMode.value.contentScale, presentation.videoSizeDp),
            SURFACE_TYPE_SURFACE_VIEW
        )
        // Subtitle cues are drawn here as text. They hide when Off is chosen, and sit 170 dp up
        // while the overlay shows and 40 dp otherwise.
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
            VodPlayerOverlay(
                title = title,
                positionMs = currentPosition.value,
                durationMs = duration.value,
                isPlaying = isPlaying.value,
                shuttleDirection = shuttleDirection.value,
                shuttleSpeed = shuttleSpeed.value,
                retryStatus = retryStatus.value,
                playFocusRequester = playFocusRequester,
                transport = transport,
                menus = MovieTrackMenu.entries.map { menu ->
                    movieMenuLabel(menu) to {
                        // Pressing the open menu's own button closes it: with Audio open, Audio
                        // gives open false, so the menu and settings close. Any other menu button
                        // switches to that menu. The My List pair is appended after the four
                        // menus.
                        val open = activeMenu.value != menu
                        activeMenu.value = if (open) menu else null
                        showPlayerSettings.value = open
                    }
                } + myListControl,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
            // Shown only with the overlay; whether the device plays by touch is passed in.
            TouchPlayerBackButton(isTouchPlaybackDevice(context), onBack, Modifier.align(Alignment.TopStart).padding(16.dp))
        }
        // Hidden while a menu is open, even when the overlay is shown.
        PlayerTouchSideControls(visible = showOverlay.value && activeMenu.value == null && isTouchPlaybackDevice(context))
        // Choosing a track sets an override for its group and enables that track type again, which
        // undoes an earlier Off. Off only disables text tracks, so a prior override stays in the
        // parameters.
        activeMenu.value?.let { menu ->
            MovieTrackMenuPanel(
                menu = menu,
                audioTracks = audioTracks.value,
                subtitleTracks = subtitleTracks.value,
                subtitlesOff = subtitlesOff.value,
                selectedChoice = when (menu) {
                    // Exact float match against the list, or -1 when none matches.
                    MovieTrackMenu.BRIGHTNESS -> MOVIE_BRIGHTNESS_LEVELS.indexOf(brightness.value)
                    // The ordinal matches the row index because the rows are built from entries in
                    // the same order.
                    MovieTrackMenu.SCREEN_SIZE -> scaleMode.value.ordinal
                    else -> -1
                },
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
                onChoice = { index ->
                    if (menu == MovieTrackMenu.SCREEN_SIZE) {
                        // The row index maps straight to entries, since the rows were built from
                        // entries in order.
                        scaleMode.value = MovieVideoScaleMode.entries[index]
                    } else {
                        // Uses the same order as the choices built from MOVIE_BRIGHTNESS_LEVELS.
                        brightness.value = MOVIE_BRIGHTNESS_LEVELS[index]
                        // Assigning attributes back sets them on the window so the value takes
                        // effect. A value of -1f leaves brightness to the system again.
                        activity?.window?.let { window ->
                            window.attributes = window.attributes.apply { screenBrightness = brightness.value }
                        }
                    }
                },
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
        // Drawn last, above the overlay and menus. Retry clears the flag and prepares the player
        // again; Dismiss leaves.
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

/** Window brightness choices; a negative value leaves the brightness to the system. */
internal val MOVIE_BRIGHTNESS_LEVELS = listOf(-1f, 0.25f, 0.5f, 0.75f, 1f)

/**
 * The same labels name the overlay buttons and the panel heading.
 */
private fun movieMenuLabel(menu: MovieTrackMenu): String = when (menu) {
    MovieTrackMenu.AUDIO -> "Audio"
    MovieTrackMenu.SUBTITLE -> "Subtitles"
    MovieTrackMenu.BRIGHTNESS -> "Brightness"
    MovieTrackMenu.SCREEN_SIZE -> "Screen size"
}

/**
 * The open menu: audio or subtitle tracks (subtitles with an "Off" row first), the brightness
 * levels or the screen sizes.
 */
@Composable
private fun MovieTrackMenuPanel(
    menu: MovieTrackMenu,
    audioTracks: List<MovieTrackOption>,
    subtitleTracks: List<MovieTrackOption>,
    subtitlesOff: Boolean,
    selectedChoice: Int,
    onTrackSelected: (MovieTrackOption) -> Unit,
    onSubtitlesOff: () -> Unit,
    onChoice: (Int) -> Unit,
    modifier: Modifier
) {
    val listState = rememberLazyListState()
    val focusScope = rememberCoroutineScope()
    val tracks = when (menu) {
        MovieTrackMenu.AUDIO -> audioTracks
        MovieTrackMenu.SUBTITLE -> subtitleTracks
        else -> emptyList()
    }
    val choices = when (menu) {
        // Auto for the negative level, otherwise a whole percentage: 0.25f shows "25%".
        MovieTrackMenu.BRIGHTNESS -> MOVIE_BRIGHTNESS_LEVELS.map { if (it < 0f) "Auto" else "${(it * 100).toInt()}%" }
        MovieTrackMenu.SCREEN_SIZE -> MovieVideoScaleMode.entries.map { it.label }
        else -> emptyList()
    }
    val includeOff = menu == MovieTrackMenu.SUBTITLE
    // A menu has either tracks or choices. Subtitles with two tracks give 3 rows (Off plus two),
    // brightness gives 5, and screen size gives one per scale mode.
    val rowCount = (if (includeOff) 1 else 0) + tracks.size + choices.size
    // Rebuilt when the menu or row count changes, such as tracks arriving after the panel opened,
    // so each row has its own requester.
    val rowFocusRequesters = remember(menu, rowCount) { List(rowCount) { FocusRequester() } }
    val trackItem = MovieTrackSelectionItem(
        tracks, includeOff, subtitlesOff && includeOff, rowCount, focusScope, rowFocusRequesters, listState, onTrackSelected
    )
    Column(
        modifier = modifier
            .width(300.dp)
            .fillMaxHeight()
            .background(BrarirenThemeState.palette.panel.copy(alpha = 0.94f))
            .padding(16.dp)
    ) {
        Text(movieMenuLabel(menu), color = BrarirenThemeState.palette.accent, fontSize = 17.sp)
        // Only Audio with no audio tracks can reach 0, since Subtitles always has Off and the
        // other two menus always have choices.
        if (rowCount == 0) Text("No tracks", color = BrarirenThemeState.palette.secondaryText, fontSize = 15.sp)
        LazyColumn(state = listState) {
            if (includeOff) {
                item {
                    MovieTrackMenuButton(
                        label = "Off",
                        selected = subtitlesOff,
                        onFocus = MovieTrackFocusHandler(0, rowCount, focusScope, listState, rowFocusRequesters),
                        onRestore = MovieTrackFocusRestorer(0, rowCount, focusScope, listState, rowFocusRequesters),
                        modifier = Modifier.focusRequester(rowFocusRequesters[0]),
                        onClick = onSubtitlesOff
                    )
                }
            }
            items(tracks.size) { index -> trackItem(this, index) }
            // In the choice menus no Off or track rows come before these, so the choice index and
            // the row index are the same and rowFocusRequesters[index] is the row's own requester.
            items(choices.size) { index ->
                MovieTrackMenuButton(
                    label = choices[index],
                    selected = index == selectedChoice,
                    onFocus = MovieTrackFocusHandler(index, rowCount, focusScope, listState, rowFocusRequesters),
                    onRestore = MovieTrackFocusRestorer(index, rowCount, focusScope, listState, rowFocusRequesters),
                    modifier = Modifier.focusRequester(rowFocusRequesters[index]),
                    onClick = { onChoice(index) }
                )
            }
        }
    }
}
