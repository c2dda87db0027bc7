/*
 * The live full-screen player, opened from the Live TV guide on the channel already previewed. It
 * continues the shell's live ExoPlayer (the one the guide preview plays) and shows the selected
 * channel's stream through LiveVideoFrame. The channel info overlay (number, name, the programme
 * now and next from FullScreenEpgLoader, the stream format) shows on opening and after each
 * channel change, hides after the appearance's panels timeout and comes back on keys
 * (FullScreenPlayerKeyHandler) and taps (FullScreenPointerHandler). The appearance's player
 * options choose what the overlay shows, its card style, the clock and a black screen between
 * channels. With the overlay hidden, Up and Down walk the channels of the group the player was
 * opened from, wrapping at both ends; a channel played for the Recent channels delay is recorded
 * in Recently Watched. The gear opens the player settings (brightness, screen size, subtitles), which close
 * after four idle seconds. Volume and media keys arrive through PlayerRemoteControlBridge, Back
 * through PlayerBackControlBridge; both are cleared when the player leaves. Touch devices get the
 * back button and the brightness and volume side sliders. Stalls go through
 * PlaybackRetryController, failures show PlaybackErrorPrompt.
 */
package com.brariren.player

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent as AndroidKeyEvent
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.compose.state.rememberPresentationState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Takes the holder rather than its value, so a caller that runs later, inside a lambda or an
 * effect, reads the flag as it is at that moment rather than as it was at composition.
 */
internal fun isChannelInfoShown(showChannelInfo: MutableState<Boolean>): Boolean = showChannelInfo.value

/**
 * Writes go through the same holder, so every composable reading it recomposes and any effect
 * keyed on it restarts.
 */
internal fun writeChannelInfoShown(showChannelInfo: MutableState<Boolean>, shown: Boolean) {
    showChannelInfo.value = shown
}

internal fun isPlayerSettingsShown(showPlayerSettings: MutableState<Boolean>): Boolean = showPlayerSettings.value

/**
 * The settings activity id only ever counts up; each bump restarts the settings idle timeout,
 * which is keyed on this value.
 */
internal fun readSettingsActivityId(settingsActivityId: MutableState<Int>): Int = settingsActivityId.value

internal fun writeSettingsActivityId(settingsActivityId: MutableState<Int>, id: Int) {
    settingsActivityId.value = id
}

internal fun writeGearFocused(gearFocused: MutableState<Boolean>, focused: Boolean) {
    gearFocused.value = focused
}

/**
 * Replaces the whole list; the overlay sorts it by start time itself, so callers need not pass it
 * in order.
 */
internal fun setEpgPrograms(epgPrograms: MutableState<List<LiveGuideProgram>>, programs: List<LiveGuideProgram>) {
    epgPrograms.value = programs
}

/** The stream's text tracks as subtitle options, labelled like the movie player's tracks. */
internal fun refreshSubtitleTracks(subtitleTracks: MutableState<List<LiveSubtitleTrackOption>>, tracks: Tracks) {
    // Of the values trackOptions hands to the lambda, the fourth is dropped; only the group, the
    // track index, the label and the selected flag are kept for the subtitle rows.
    subtitleTracks.value = trackOptions(tracks, C.TRACK_TYPE_TEXT) { group, index, label, _, selected ->
        LiveSubtitleTrackOption(group, index, label, selected)
    }
}

/**
 * Either format can be null, for example before tracks are selected or when the stream has no
 * video; the overlay then leaves out the resolution or the audio MIME type.
 */
internal fun refreshStreamFormats(player: ExoPlayer, streamVideoFormat: MutableState<Format?>, streamAudioFormat: MutableState<Format?>) {
    streamVideoFormat.value = player.videoFormat
    streamAudioFormat.value = player.audioFormat
}

/**
 * The when covers every page with no else, so a new LivePlayerSettingsPage entry does not compile
 * until it has a label here.
 */
private fun livePlayerSettingsLabel(page: LivePlayerSettingsPage): String = when (page) {
    LivePlayerSettingsPage.BRIGHTNESS -> "Brightness"
    LivePlayerSettingsPage.SCREEN_SIZE -> "Screen size"
    LivePlayerSettingsPage.CC -> "Subtitles"
}

/**
 * A new 24-hour formatter is built on each call, in the device's default locale and time zone; a
 * time of five past nine in the evening renders as "21:05".
 */
private fun clockTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

/**
 * Matches the appearance's position string exactly; "Top right", an empty string or any unknown
 * value all fall back to the top-right corner.
 */
private fun playerClockAlignment(position: String): Alignment = when (position) {
    "Top left" -> Alignment.TopStart
    "Bottom left" -> Alignment.BottomStart
    "Bottom right" -> Alignment.BottomEnd
    else -> Alignment.TopEnd
}

/** The appearance's player clock: the time in its size, made transparent by its percentage. */
@Composable
private fun PlayerClock(appearance: AppearanceSettings, modifier: Modifier) {
    // The time is held in state that tickNowMillis receives, and the effect runs only while the
    // clock is in composition; each write redraws the Text.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { tickNowMillis(now) }
    // Alpha is one minus the transparency percentage, so 25 gives 0.75 and 100 hides the clock;
    // size "Small" is 16sp, "Large" 32sp and any other value 22sp.
    Text(
        clockTime(now.value),
        color = Color.White.copy(alpha = 1f - appearance.playerClockTransparency / 100f),
        fontSize = when (appearance.playerClockSize) { "Small" -> 16.sp; "Large" -> 32.sp; else -> 22.sp },
        fontWeight = FontWeight.Bold,
        modifier = modifier.padding(24.dp)
    )
}

/**
 * Plays [selectedChannel] full screen on [player]. Channel up/down walk [channels] (the group shown
 * when the player opened) and change [selectedChannel], so the guide finds the last channel on
 * return. [onBack] leaves the player.
 */
@Composable
fun FullScreenPlayer(
    player: ExoPlayer,
    selectedChannel: MutableState<Channel?>,
    channels: List<Channel>,
    recentLiveChannelKeys: MutableState<List<String>>,
    xtreamServer: String,
    xtreamUsername: String,
    xtreamPassword: String,
    epgTimeOffsetMinutes: Long,
    onBack: () -> Unit,
) {
    // With no selected channel nothing is drawn and no effect or handler below is registered.
    val channel = selectedChannel.value ?: return
    val context = LocalContext.current
    val activity = LocalActivity.current
    // The remote and back handlers are registered once, so they call onBack through this updated
    // reference and always reach the latest lambda.
    val currentOnBack by rememberUpdatedState(onBack)
    // Remembered once: the walk stays inside the group shown when the player opened, even if the
    // caller later passes a different list.
    val groupChannels = remember { channels }
    val touchDevice = remember { isTouchPlaybackDevice(context) }
    // Appearance is read once on entry; changes made elsewhere while the player is open take
    // effect on the next opening.
    val appearance = remember { AppearanceSettingsStore.get(context) }

    // The overlay starts shown, so the channel info appears on opening.
    val showChannelInfo = remember { mutableStateOf(true) }
    // A counter, bumped to restart the overlay timeout even when the overlay is already visible
    // and its flag would not change.
    val overlayRequestId = remember { mutableStateOf(0) }
    val showPlayerSettings = remember { mutableStateOf(false) }
    val settingsActivityId = remember { mutableStateOf(0) }
    val activeSettingsPage = remember { mutableStateOf<LivePlayerSettingsPage?>(null) }
    val gearFocused = remember { mutableStateOf(false) }
    val fullScreenFocusRequester = remember { FocusRequester() }
    val gearFocusRequester = remember { FocusRequester() }
    val settingsFocusRequester = remember { FocusRequester() }
    val subtitleTracks = remember { mutableStateOf(emptyList<LiveSubtitleTrackOption>()) }
    val subtitleLines = remember { mutableStateOf(emptyList<String>()) }
    val streamVideoFormat = remember { mutableStateOf<Format?>(null) }
    val streamAudioFormat = remember { mutableStateOf<Format?>(null) }
    // Keyed on the channel, so a channel change starts from an empty programme list and the
    // previous channel's programmes never show under the new name.
    val epgPrograms = remember(channel.storageKey()) { mutableStateOf(emptyList<LiveGuideProgram>()) }
    val fitMode = remember { mutableStateOf(LiveVideoFitMode.ORIGINAL_RATIO) }
    val showError = remember { mutableStateOf(false) }
    val retryStatus = remember { mutableStateOf<String?>(null) }
    val noShuttle = remember { mutableStateOf(0) }
    // The window's brightness before the player changed it, captured once; with no activity it is
    // -1f, which the Auto row also uses.
    val originalBrightness = remember { activity?.window?.attributes?.screenBrightness ?: -1f }
    val brightness = remember { mutableStateOf(originalBrightness) }
    val showHardwareVolumeOverlay = remember { mutableStateOf(false) }
    val hardwareVolume = remember { mutableStateOf(0f) }
    val hardwareMuted = remember { mutableStateOf(false) }
    val blackScreen = remember { mutableStateOf(false) }

    // Finds the current channel by storage key; if it is not in the group, indexOfFirst's -1
    // becomes 0. floorMod wraps both ends: with five channels, -1 from index 0 gives index 4 and
    // +1 from index 4 gives index 0.
    fun switchChannel(step: Int) {
        val current = selectedChannel.value ?: return
        if (groupChannels.isEmpty()) return
        val index = groupChannels.indexOfFirst { it.storageKey() == current.storageKey() }.coerceAtLeast(0)
        val target = groupChannels[Math.floorMod(index + step, groupChannels.size)]
        // Changing the selected channel recomposes with the new channel, which restarts every
        // effect below keyed on its stream URL or storage key.
        selectedChannel.value = target
        // When the option is on, the black cover stays until the player reports its first rendered
        // frame.
        blackScreen.value = appearance.playerShowBlackScreenWhenSwitchingChannels
        revealOverlay(showChannelInfo, overlayRequestId)
    }

    // The preview may already play this channel; anything else (or a stopped or failed player)
    // loads the channel's stream.
    LaunchedEffect(player, channel.streamUrl) {
        // Reload only if the player holds another URL or is idle (stopped or failed); a preview
        // already playing this channel continues without rebuffering.
        if (player.currentMediaItem?.localConfiguration?.uri?.toString() != channel.streamUrl ||
            player.playbackState == Player.STATE_IDLE
        ) {
            showError.value = false
            player.setMediaItem(MediaItem.fromUri(channel.streamUrl))
            player.prepare()
        }
        // Called on both paths, so a paused preview also resumes.
        player.play()
    }
    LaunchedEffect(channel.storageKey()) {
        // The delay restarts on every channel change, so zapping past a channel before the delay
        // ends never records it; a delay of 5 waits 5000 ms.
        delay(appearance.playerRecentDelaySec * 1000L)
        // The store returns the updated list, which replaces the shared state the guide reads.
        recentLiveChannelKeys.value = PlaylistSettings.recordRecentLiveChannelKey(context, channel.storageKey())
    }
    LaunchedEffect(channel.storageKey()) {
        // Keyed on the channel, so a load still running for the previous channel is cancelled when
        // the channel changes.
        FullScreenEpgLoader(channel, xtreamServer, xtreamUsername, xtreamPassword, epgTimeOffsetMinutes, epgPrograms).load()
    }
    // Listeners only report changes from now on, so the tracks and formats the preview already has
    // are read once by hand below.
    DisposableEffect(player) {
        val listener = FullScreenPlayerListener(subtitleTracks, subtitleLines, player, streamVideoFormat, streamAudioFormat)
        val errorListener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                showError.value = true
            }

            // The first frame of the new stream lifts the black cover that switchChannel may have
            // raised.
            override fun onRenderedFirstFrame() {
                blackScreen.value = false
            }
        }
        // Both listeners are removed in onDispose, so they do not outlive this screen on the
        // shared player.
        player.addListener(listener)
        player.addListener(errorListener)
        refreshSubtitleTracks(subtitleTracks, player.currentTracks)
        refreshStreamFormats(player, streamVideoFormat, streamAudioFormat)
        onDispose {
            player.removeListener(listener)
            player.removeListener(errorListener)
        }
    }
    LaunchedEffect(player) { retryStalledPlayback(player, showError, noShuttle, retryStatus) }
    // Wrapped so that a failed focus request does not throw out of the effect.
    LaunchedEffect(Unit) { runCatching { requestFullScreenFocus(fullScreenFocusRequester) } }
    // Restarts the timeout whenever the overlay is shown or hidden, revealed again or the settings
    // open or close; a panels timeout of 5 s gives 5000 ms.
    LaunchedEffect(showChannelInfo.value, overlayRequestId.value, showPlayerSettings.value) {
        fullScreenPlayerInfoTimeout(showChannelInfo, showPlayerSettings, gearFocused, fullScreenFocusRequester, appearance.playerPanelsTimeoutSec * 1000L)
    }
    // Each settings interaction bumps the activity id, restarting this idle timeout so the panel
    // closes only after a quiet period.
    LaunchedEffect(showPlayerSettings.value, settingsActivityId.value) {
        fullScreenPlayerSettingsTimeout(showPlayerSettings, activeSettingsPage, showChannelInfo, gearFocused, fullScreenFocusRequester)
    }
    // On opening the panel and on each page change the first row takes the focus.
    LaunchedEffect(showPlayerSettings.value, activeSettingsPage.value) {
        if (showPlayerSettings.value) runCatching { settingsFocusRequester.requestFocus() }
    }
    // Every volume press changes one of the keys and restarts the hide delay, so repeated presses
    // keep the indicator up.
    LaunchedEffect(showHardwareVolumeOverlay.value, hardwareVolume.value, hardwareMuted.value) {
        hideHardwareVolumeOverlayAfterDelay(showHardwareVolumeOverlay)
    }
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The object returned here is what the effect runs when the activity changes or the player
        // leaves.
        KeepScreenAwakeDisposable(true, activity?.window)
    }
    DisposableEffect(activity) { BrightnessRestoreDisposable(activity, originalBrightness) }
    DisposableEffect(player) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The handler returns true for the keys it consumes and false for any other, which it
        // leaves unhandled.
        PlayerRemoteControlBridge.handler = { keyCode ->
            when (keyCode) {
                AndroidKeyEvent.KEYCODE_VOLUME_UP, AndroidKeyEvent.KEYCODE_VOLUME_DOWN,
                AndroidKeyEvent.KEYCODE_VOLUME_MUTE, AndroidKeyEvent.KEYCODE_MUTE -> {
                    // Flags 0 adjusts the music stream without the system volume UI; the player's
                    // own indicator shows instead.
                    audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        when (keyCode) {
                            AndroidKeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
                            AndroidKeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
                            else -> AudioManager.ADJUST_TOGGLE_MUTE
                        },
                        0
                    )
                    // Clamped to at least 1 so the division cannot be by zero; a volume of 6 out
                    // of 15 gives 0.4.
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                    hardwareVolume.value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
                    hardwareMuted.value = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
                    showHardwareVolumeOverlay.value = true
                    true
                }
                // Toggles on playWhenReady, the requested state, rather than on whether the video
                // is actually moving, so it also works while buffering.
                AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { if (player.playWhenReady) player.pause() else player.play(); true }
                AndroidKeyEvent.KEYCODE_MEDIA_PLAY -> { player.play(); true }
                AndroidKeyEvent.KEYCODE_MEDIA_PAUSE -> { player.pause(); true }
                // Stop leaves the player the same way Back does from the main view.
                AndroidKeyEvent.KEYCODE_MEDIA_STOP -> { currentOnBack(); true }
                else -> false
            }
        }
        // Returned as the effect's result, so it runs when the player leaves or the player
        // instance changes.
        RemoteControlHandlerReset()
    }
    DisposableEffect(Unit) {
        // With the settings open, Back closes them back to the root page, shows the overlay and
        // returns focus to the surface; otherwise it leaves. Either way the key counts as handled.
        val backHandler: () -> Boolean = {
            if (isPlayerSettingsShown(showPlayerSettings)) {
                activeSettingsPage.value = null
                showPlayerSettings.value = false
                revealOverlay(showChannelInfo, overlayRequestId)
                runCatching { fullScreenFocusRequester.requestFocus() }
            } else {
                currentOnBack()
            }
            true
        }
        PlayerBackControlBridge.handler = backHandler
        // Cleared only if still this handler, so a handler registered by another screen in the
        // meantime is left in place.
        onDispose { if (PlayerBackControlBridge.handler === backHandler) PlayerBackControlBridge.handler = null }
    }

    // Built once; the channel lambdas call switchChannel, which reads the holders at call time, so
    // the handler never needs rebuilding.
    val keyHandler = remember {
        FullScreenPlayerKeyHandler(
            onPreviousChannel = { switchChannel(-1) },
            onNextChannel = { switchChannel(1) },
            showPlayerSettings = showPlayerSettings,
            settingsActivityId = settingsActivityId,
            showChannelInfo = showChannelInfo,
            overlayRequestId = overlayRequestId,
            gearFocusRequester = gearFocusRequester,
            gearFocused = gearFocused,
            fullScreenFocusRequester = fullScreenFocusRequester
        )
    }
    // Settings take precedence over the overlay, so a tap with both up is handled as a settings
    // tap; with neither up, a tap reveals the overlay.
    val tapHandler = when {
        showPlayerSettings.value -> FullScreenTapSettingsHandler(activeSettingsPage, showPlayerSettings, showChannelInfo, overlayRequestId)
        showChannelInfo.value -> GearTapHandler(gearFocused, showChannelInfo)
        else -> FullScreenPointerHandler(showChannelInfo, overlayRequestId)
    }
    val presentation = rememberPresentationState(player)
    val palette = BrarirenThemeState.palette
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The keys of the surface and of the gear meet here; the surface is a focus target of its
        // own, so OK on it does not move the focus into the overlay.
        Box(Modifier.fillMaxSize().pointerInput(tapHandler::class, tapHandler).onKeyEvent(keyHandler)) {
            // An empty full-size focus target beneath the video; it holds the focus whenever the
            // overlay and the settings are closed.
            Box(Modifier.fillMaxSize().focusRequester(fullScreenFocusRequester).focusable())
            LiveVideoFrame(player, presentation, Modifier.align(Alignment.Center), fitMode.value.contentScale, touchDevice)
            // Drawn after the video, so it covers the frame while switching.
            if (blackScreen.value) Box(Modifier.fillMaxSize().background(Color.Black))
            // Subtitles rise to 150dp while the overlay is up so the info bar does not hide them,
            // and sit at 40dp otherwise.
            if (subtitleLines.value.isNotEmpty()) {
                Text(
                    subtitleLines.value.joinToString("\n"),
                    color = Color.White,
                    fontSize = 22.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = if (showChannelInfo.value) 150.dp else 40.dp)
                        .background(Color(0x99000000)).padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
            if (isChannelInfoShown(showChannelInfo)) {
                // Captured at composition, so the times shown here only update when something else
                // recomposes the overlay.
                val now = System.currentTimeMillis()
                val sorted = epgPrograms.value.sortedBy { it.startMillis }
                // Current is the programme with start at or before now and end after now; next is
                // the first starting at or after current's end, or after now if none airs. With
                // 10:00–11:00 and 11:00–12:00 at 10:30, next is the 11:00 one.
                val current = sorted.firstOrNull { it.startMillis <= now && it.endMillis > now }
                val next = sorted.firstOrNull { it.startMillis >= (current?.endMillis ?: now) }
                // A video format of 1920 by 1080 shows as "1920x1080"; a width of 0 or no format
                // leaves it out.
                val video = streamVideoFormat.value?.takeIf { it.width > 0 }?.let { "${it.width}x${it.height}" }
                // Card style: a rounded card clear of the edges; else a bar across the bottom.
                val card = appearance.playerInfoPanelCardStyle
                Column(
                    Modifier.align(Alignment.BottomCenter).padding(if (card) 24.dp else 0.dp).fillMaxWidth()
                        .background(Color(0xCC000000), if (card) RoundedCornerShape(12.dp) else RectangleShape)
                        .padding(horizontal = 32.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${channel.number}", color = palette.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        if (appearance.playerShowChannelNames) {
                            Text(guideChannelName(channel.name, appearance), color = palette.primaryText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(clockTime(now), color = palette.secondaryText, fontSize = 14.sp)
                        // listOfNotNull drops whichever of the three is missing, so the row shows
                        // only what is known.
                        listOfNotNull(video, streamAudioFormat.value?.sampleMimeType, retryStatus.value).forEach {
                            Text(it, color = palette.secondaryText, fontSize = 13.sp)
                        }
                        // Opens the settings on the root page and bumps the activity id so their
                        // idle timeout starts fresh.
                        VodOverlayButton(
                            "Settings",
                            onClick = {
                                activeSettingsPage.value = null
                                showPlayerSettings.value = true
                                writeSettingsActivityId(settingsActivityId, readSettingsActivityId(settingsActivityId) + 1)
                            },
                            modifier = Modifier.focusRequester(gearFocusRequester).onFocusChanged { writeGearFocused(gearFocused, it.isFocused) }
                        )
                    }
                    // When the guide data has no current or next programme, the channel's own
                    // programme text is shown instead.
                    if (appearance.playerShowCurrentPrograms) {
                        Text(
                            current?.let { "${clockTime(it.startMillis)}–${clockTime(it.endMillis)}  ${it.title}" } ?: channel.currentProgram,
                            color = palette.primaryText,
                            fontSize = 15.sp
                        )
                        val description = current?.description.orEmpty()
                        // The description shows only when the option is on and the current
                        // programme has a non-blank one, cut to two lines.
                        if (appearance.playerShowProgramDescription && description.isNotBlank()) {
                            Text(description, color = palette.secondaryText, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        Text(
                            next?.let { "Next: ${clockTime(it.startMillis)}  ${it.title}" } ?: channel.nextProgram,
                            color = palette.secondaryText,
                            fontSize = 14.sp
                        )
                    }
                }
                // Inside the overlay branch, so the touch back button hides together with the
                // channel info.
                TouchPlayerBackButton(touchDevice, onBack, Modifier.align(Alignment.TopStart).padding(16.dp))
            }
        }
        // Outside the overlay branch, so the clock stays visible whether or not the channel info
        // is up.
        if (appearance.playerClockEnabled) PlayerClock(appearance, Modifier.align(playerClockAlignment(appearance.playerClockPosition)))
        // The side sliders show only on touch devices, with the overlay up and the settings
        // closed.
        PlayerTouchSideControls(visible = showChannelInfo.value && !showPlayerSettings.value && touchDevice)
        PlayerHardwareVolumeIndicator(showHardwareVolumeOverlay.value, hardwareVolume.value, hardwareMuted.value)
        if (showPlayerSettings.value) {
            // Every row action bumps the activity id first, keeping the settings open while they
            // are in use.
            val onActivity = { writeSettingsActivityId(settingsActivityId, readSettingsActivityId(settingsActivityId) + 1) }
            val page = activeSettingsPage.value
            // Each row is a label, whether it is the current choice, and its action; the root page
            // marks none as selected.
            val rows: List<Triple<String, Boolean, () -> Unit>> = when (page) {
                null -> LivePlayerSettingsPage.entries.map { entry ->
                    Triple(livePlayerSettingsLabel(entry), false) { onActivity(); activeSettingsPage.value = entry }
                }
                // Negative levels read "Auto" and 0.5 reads "50%"; choosing one writes it to the
                // window, and the restore effect above puts back the original when the player
                // leaves.
                LivePlayerSettingsPage.BRIGHTNESS -> MOVIE_BRIGHTNESS_LEVELS.map { level ->
                    Triple(if (level < 0f) "Auto" else "${(level * 100).toInt()}%", level == brightness.value) {
                        onActivity()
                        brightness.value = level
                        activity?.window?.let { window -> window.attributes = window.attributes.apply { screenBrightness = level } }
                    }
                }
                LivePlayerSettingsPage.SCREEN_SIZE -> LiveVideoFitMode.entries.map { mode ->
                    Triple(mode.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }, mode == fitMode.value) {
                        onActivity()
                        fitMode.value = mode
                    }
                }
                // "Off" is selected when no text track is, and disables the text type; each track
                // row after it overrides the text type with that track and enables the type again.
                LivePlayerSettingsPage.CC -> listOf(
                    Triple("Off", subtitleTracks.value.none { it.selected }) {
                        onActivity()
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()
                    }
                ) + subtitleTracks.value.map { track ->
                    Triple(track.label, track.selected, LiveSubtitleTrackSelector(onActivity, { option ->
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .build()
                    }, track))
                }
            }
            // The activity listener is remembered once and sees every key before the rows, so any
            // key in the panel counts as activity.
            Column(
                Modifier.align(Alignment.CenterEnd).width(300.dp).fillMaxHeight()
                    .background(palette.panel.copy(alpha = 0.94f))
                    .onPreviewKeyEvent(remember { OverlayActivityKeyListener(showPlayerSettings, settingsActivityId) })
                    // Left and Right stay inside the panel instead of moving the focus to the guide.
                    .onKeyEvent { it.key == Key.DirectionLeft || it.key == Key.DirectionRight }
                    .padding(16.dp)
            ) {
                // The title is the page's label, or "Player settings" on the root page.
                Text(page?.let(::livePlayerSettingsLabel) ?: "Player settings", color = palette.accent, fontSize = 17.sp)
                // Only the first row takes settingsFocusRequester, the row the focus effect above
                // moves to.
                rows.forEachIndexed { index, (label, selected, onClick) ->
                    VodMenuRow(label, selected, if (index == 0) Modifier.focusRequester(settingsFocusRequester) else Modifier, onClick)
                }
            }
        }
        // Retry prepares and plays the media item already set, without reloading the channel;
        // dismissing leaves the player.
        if (showError.value) {
            PlaybackErrorPrompt(
                onRetry = {
                    showError.value = false
                    player.prepare()
                    player.play()
                },
                onDismiss = onBack
            )
        }
    }
}
