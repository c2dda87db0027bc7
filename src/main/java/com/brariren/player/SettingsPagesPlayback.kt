/*
 * The remote control, playback, other and history pages of the settings. The remote-control pages
 * list the key tables of TvGuideButtonMappings and PlayerButtonMappings. The playback pages save
 * through PlaybackSettingsStore and hand the settings to applyPlaybackSettings, so the next player
 * that buildBrarirenPlayer makes uses them. The search page saves OtherSettings and clears the
 * search history; the history page clears one ClearHistoryType with the in-memory state it resets.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch

/** The TV guide keys and what each does, in the order of TvGuideButtonMappings. */
internal fun tvGuideButtonTable(): List<Pair<String, String>> = with(TvGuideButtonMappings()) {
    listOf(
        "OK" to ok, "OK (long press)" to longOk, "Back" to back, "Back (long press)" to longBack, "Left" to left,
        "Right" to right, "Page up" to pageUp, "Page down" to pageDown, "Menu" to menu, "Menu (long press)" to longMenu,
        "Play/Pause" to playPause, "Play/Pause (long press)" to longPlayPause, "Stop" to stop, "Rewind" to rewind,
        "Fast forward" to fastForward, "Record" to record, "Backspace" to backspace, "Info" to info, "Guide" to guide,
        "Red" to red, "Green" to green, "Yellow" to yellow, "Blue" to blue
    )
}

/** The player keys and what each does, in the order of PlayerButtonMappings. */
internal fun playerButtonTable(): List<Pair<String, String>> = with(PlayerButtonMappings()) {
    listOf(
        "OK" to ok, "OK (long press)" to longOk, "Back" to back, "Back (long press)" to longBack, "Left" to left,
        "Left (long press)" to longLeft, "Right" to right, "Right (long press)" to longRight, "Down" to down,
        "Down (long press)" to longDown, "Page up" to pageUp, "Page down" to pageDown, "Volume up" to volumeUp,
        "Volume down" to volumeDown, "Mute" to mute, "Menu" to menu, "Menu (long press)" to longMenu,
        "Play/Pause" to playPause, "Play/Pause (long press)" to longPlayPause, "Stop" to stop, "Rewind" to rewind,
        "Fast forward" to fastForward, "Record" to record, "Backspace" to backspace, "Info" to info, "Guide" to guide,
        "Red" to red, "Green" to green, "Yellow" to yellow, "Blue" to blue
    )
}

/** REMOTE_CONTROL: the two key tables of RemoteControlFocusItem. */
@Composable
internal fun SettingsRemoteControlPage(frame: SettingsFrameState) {
    for (item in RemoteControlFocusItem.entries) {
        val page = when (item) {
            RemoteControlFocusItem.TV_GUIDE -> SettingsPage.REMOTE_CONTROL_TV_GUIDE
            RemoteControlFocusItem.PLAYER -> SettingsPage.REMOTE_CONTROL_PLAYER
        }
        SettingsRow(settingsPageTitle(page)) { frame.open(page) }
    }
}

/** REMOTE_CONTROL_TV_GUIDE and REMOTE_CONTROL_PLAYER: one row a key, with its action as the value. */
@Composable
internal fun SettingsButtonTablePage(table: List<Pair<String, String>>) {
    for ((key, action) in table) SettingsRow(key, action) {}
}

private fun savePlayback(context: Context, playbackSettings: MutableState<PlaybackSettings>, player: MutableState<ExoPlayer?>, settings: PlaybackSettings) {
    PlaybackSettingsStore.save(context, settings)
    applyPlaybackSettings(context, playbackSettings, player, settings)
}

/** PLAYBACK: buffer and decoders (each on its own page) and the output switches. */
@Composable
internal fun SettingsPlaybackPage(frame: SettingsFrameState, playbackSettings: MutableState<PlaybackSettings>, player: MutableState<ExoPlayer?>) {
    val context = LocalContext.current
    val s = playbackSettings.value
    SettingsRow(settingsPageTitle(SettingsPage.PLAYBACK_BUFFER_SIZE), s.bufferSize) { frame.open(SettingsPage.PLAYBACK_BUFFER_SIZE) }
    SettingsRow(settingsPageTitle(SettingsPage.PLAYBACK_AUDIO_DECODER), s.audioDecoder) { frame.open(SettingsPage.PLAYBACK_AUDIO_DECODER) }
    SettingsRow(settingsPageTitle(SettingsPage.PLAYBACK_VIDEO_DECODER), s.videoDecoder) { frame.open(SettingsPage.PLAYBACK_VIDEO_DECODER) }
    SettingsSwitchRow("Auto frame rate", s.autoFrameRate) { savePlayback(context, playbackSettings, player, s.copy(autoFrameRate = it)) }
    SettingsSwitchRow("Prefer surround audio track", s.selectSurroundAudioTrack) { savePlayback(context, playbackSettings, player, s.copy(selectSurroundAudioTrack = it)) }
    SettingsSwitchRow("Audio passthrough", s.audioPassthrough) { savePlayback(context, playbackSettings, player, s.copy(audioPassthrough = it)) }
}

/** PLAYBACK_BUFFER_SIZE, PLAYBACK_AUDIO_DECODER and PLAYBACK_VIDEO_DECODER: the values buildBrarirenPlayer knows; choosing one goes back. */
@Composable
internal fun SettingsPlaybackChoicePage(
    frame: SettingsFrameState,
    entry: SettingsStackEntry,
    playbackSettings: MutableState<PlaybackSettings>,
    player: MutableState<ExoPlayer?>
) {
    val context = LocalContext.current
    val s = playbackSettings.value
    val decoders = listOf("Hardware", "Software")
    val (options, selected) = when (entry.page) {
        SettingsPage.PLAYBACK_BUFFER_SIZE -> listOf("Small", "Medium", "Large") to s.bufferSize
        SettingsPage.PLAYBACK_AUDIO_DECODER -> decoders to s.audioDecoder
        else -> decoders to s.videoDecoder
    }
    for (option in options) SettingsChoiceRow(option, option.equals(selected, ignoreCase = true)) {
        val chosen = when (entry.page) {
            SettingsPage.PLAYBACK_BUFFER_SIZE -> s.copy(bufferSize = option)
            SettingsPage.PLAYBACK_AUDIO_DECODER -> s.copy(audioDecoder = option)
            else -> s.copy(videoDecoder = option)
        }
        savePlayback(context, playbackSettings, player, chosen)
        frame.back()
    }
}

/** OTHER: the search settings. */
@Composable
internal fun SettingsOtherPage(frame: SettingsFrameState) =
    SettingsRow(settingsPageTitle(SettingsPage.OTHER_SEARCH)) { frame.open(SettingsPage.OTHER_SEARCH) }

/** OTHER_SEARCH: OtherSettings' switches and clearing the search history. */
@Composable
internal fun SettingsOtherSearchPage(otherSettings: MutableState<OtherSettings>, searchHistory: MutableState<List<String>>) {
    val context = LocalContext.current
    val s = otherSettings.value
    fun save(settings: OtherSettings) {
        OtherSettingsStore.save(context, settings)
        otherSettings.value = settings
    }
    SettingsSwitchRow("Search history", s.showSearchHistory) { save(s.copy(showSearchHistory = it)) }
    SettingsRow("Clear search history", "${searchHistory.value.size} saved") {
        OtherSettingsStore.clearSearchHistory(context)
        searchHistory.value = emptyList()
    }
    SettingsSwitchRow("Favourite channels first", s.showFavoriteChannelsFirst) { save(s.copy(showFavoriteChannelsFirst = it)) }
    SettingsSwitchRow("Stay on search when switching channels", s.stayOnSearchScreenWhenSwitchingChannels) {
        save(s.copy(stayOnSearchScreenWhenSwitchingChannels = it))
    }
}

/**
 * HISTORY_PLAYBACK: clears the history of one ClearHistoryType, stored and in memory. The sections
 * are not shown while the settings are, so their remembered group, category and focus stand for
 * the settings snapshots the clear functions reset.
 */
@Composable
internal fun SettingsHistoryPage(
    recentLiveChannelKeys: MutableState<List<String>>,
    lastLiveChannelKey: MutableState<String>,
    selectedGroup: MutableState<String>,
    channels: MutableState<List<Channel>>,
    liveChannelFocusRestoreKey: MutableState<String>,
    lastLiveContentFocusTarget: MutableState<LiveContentFocusTarget>,
    recentMovieIds: MutableState<List<Int>>,
    selectedMovieCategoryId: MutableState<String?>,
    selectedMovieFocusId: MutableState<Int?>,
    movieBrowseFocusTarget: MutableState<BrowseContentFocusTarget>,
    recentSeriesIds: MutableState<List<Int>>,
    selectedTvShowCategoryId: MutableState<String?>,
    selectedTvShowFocusSeriesId: MutableState<Int?>,
    tvShowBrowseFocusTarget: MutableState<BrowseContentFocusTarget>,
    selectedSeriesInitialSeasonNumber: MutableState<Int?>,
    selectedSeriesInitialEpisodeNumber: MutableState<Int?>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    for (type in ClearHistoryType.entries) {
        val name = when (type) {
            ClearHistoryType.LIVE_TV -> "Live TV"
            ClearHistoryType.MOVIES -> "Movies"
            ClearHistoryType.TV_SHOWS -> "TV Shows"
        }
        SettingsRow("Clear $name history") {
            scope.launch {
                when (type) {
                    ClearHistoryType.LIVE_TV -> {
                        val channelKey = mutableStateOf<String?>(liveChannelFocusRestoreKey.value)
                        clearLiveTvHistory(
                            context, recentLiveChannelKeys, lastLiveChannelKey, selectedGroup, channels, selectedGroup,
                            channelKey, lastLiveContentFocusTarget
                        )
                        liveChannelFocusRestoreKey.value = channelKey.value.orEmpty()
                    }
                    ClearHistoryType.MOVIES -> clearMoviesHistory(
                        context, recentMovieIds, mutableStateOf(selectedMovieCategoryId.value.orEmpty()), selectedMovieFocusId,
                        movieBrowseFocusTarget
                    )
                    ClearHistoryType.TV_SHOWS -> clearTvShowsHistory(
                        context, recentSeriesIds, mutableStateOf(selectedTvShowCategoryId.value.orEmpty()), selectedTvShowFocusSeriesId,
                        tvShowBrowseFocusTarget, selectedSeriesInitialSeasonNumber, selectedSeriesInitialEpisodeNumber
                    )
                }
                status.value = "$name history cleared."
            }
        }
    }
    SettingsMessage(status.value)
}
