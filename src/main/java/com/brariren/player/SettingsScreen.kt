/*
 * The settings frame: a stack of settings pages with MAIN at the bottom, the titles of every page,
 * and the plain rows every page is written with (a row with a label and an optional value, a
 * switch, a choice, a text field and a status line). Back goes up one page and, on MAIN, closes
 * the settings; BrariRenApp hands that to MainActivity through onSettingsBackAvailable and picks
 * the composable of the current page. Each page keeps the focus bookkeeping of
 * SettingsPageFocusEntry: the first row takes the focus when a page opens, and a page that is
 * shown again after Back gives it to the row that was focused there.
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One page on the settings stack; argument names what the page is about (a playlist id, a choice key), or is blank. */
internal data class SettingsStackEntry(val page: SettingsPage, val argument: String = "")

/** The page stack of the settings and the focus bookkeeping of the pages on it. */
internal class SettingsFrameState {
    val stack = mutableStateOf(listOf(SettingsStackEntry(SettingsPage.MAIN)))
    val current: SettingsStackEntry get() = stack.value.last()
    val focusEntries = mutableMapOf<SettingsStackEntry, SettingsPageFocusEntry>()
    val lastFocusedRow = mutableMapOf<SettingsStackEntry, String>()
    var focusRequestId = 0

    /** Decides whether a page opens at once; the parental PIN gate asks first for the pages it guards. */
    var openGuard: (SettingsPage, () -> Unit) -> Unit = { _, open -> open() }

    /** Opens page above the current one. */
    fun open(page: SettingsPage, argument: String = "") = openGuard(page) {
        focusRequestId += 1
        stack.value = stack.value + SettingsStackEntry(page, argument)
    }

    /** Goes up one page; false on MAIN, where Back closes the settings instead. */
    fun back(): Boolean {
        if (stack.value.size <= 1) return false
        focusEntries.remove(current)
        lastFocusedRow.remove(current)
        focusRequestId += 1
        stack.value = stack.value.dropLast(1)
        return true
    }

    /** Back to MAIN with no page remembered, as the settings are opened afresh. */
    fun reset() {
        focusEntries.clear()
        lastFocusedRow.clear()
        focusRequestId += 1
        stack.value = listOf(SettingsStackEntry(SettingsPage.MAIN))
    }
}

/** Hands each row of the shown page its focus requester, in the order the rows are composed. */
internal class SettingsFocusController(private val frame: SettingsFrameState, private val entry: SettingsStackEntry) {
    private val requesters = LinkedHashMap<String, FocusRequester>()

    fun requester(label: String): FocusRequester = requesters.getOrPut(label) { FocusRequester() }

    fun focused(label: String) {
        frame.lastFocusedRow[entry] = label
    }

    /** Gives the focus once per request: to the row focused before, else to the first row. */
    fun applyFocus(requestId: Int) {
        val pageEntry = frame.focusEntries.getOrPut(entry) { SettingsPageFocusEntry() }
        val label = frame.lastFocusedRow[entry]?.takeIf { it in requesters } ?: requesters.keys.firstOrNull() ?: return
        if (!pageEntry.explicitRequests.add(label to requestId) && pageEntry.initialFocusConsumed) return
        pageEntry.initialFocusConsumed = true
        runCatching { requesters.getValue(label).requestFocus() }
    }
}

internal val LocalSettingsFocus = staticCompositionLocalOf<SettingsFocusController?> { null }

/** The title of each settings page, shown above its rows. */
internal fun settingsPageTitle(page: SettingsPage): String = when (page) {
    SettingsPage.MAIN -> "Settings"
    SettingsPage.GENERAL -> "General"
    SettingsPage.PLAYLISTS -> "Playlists"
    SettingsPage.EPG -> "EPG"
    SettingsPage.EPG_SOURCES -> "EPG sources"
    SettingsPage.EPG_TIME_OFFSET -> "EPG time offset"
    SettingsPage.EPG_ADD_SOURCE -> "Add EPG source"
    SettingsPage.EPG_PAST_DAYS -> "EPG past days"
    SettingsPage.PLAYLIST_DETAIL -> "Playlist"
    SettingsPage.PLAYLIST_RENAME -> "Rename playlist"
    SettingsPage.PLAYLIST_PARAMETERS -> "Playlist parameters"
    SettingsPage.MANAGE_CATEGORIES -> "Manage categories"
    SettingsPage.APPEARANCE -> "Appearance"
    SettingsPage.APPEARANCE_THEMES -> "Themes"
    SettingsPage.APPEARANCE_LOGOS -> "Logos"
    SettingsPage.APPEARANCE_GROUPS -> "Groups"
    SettingsPage.APPEARANCE_TV_GUIDE -> "TV guide"
    SettingsPage.APPEARANCE_PLAYER -> "Player"
    SettingsPage.APPEARANCE_PLAYER_INFO -> "Player info"
    SettingsPage.APPEARANCE_PLAYER_HISTORY -> "Player history"
    SettingsPage.APPEARANCE_PLAYER_CLOCK -> "Player clock"
    SettingsPage.APPEARANCE_CHOICE -> "Choose"
    SettingsPage.APPEARANCE_TEXT_EDITOR -> "Edit text"
    SettingsPage.REMOTE_CONTROL -> "Remote control"
    SettingsPage.REMOTE_CONTROL_TV_GUIDE -> "TV guide buttons"
    SettingsPage.REMOTE_CONTROL_PLAYER -> "Player buttons"
    SettingsPage.PARENTAL_CONTROL -> "Parental control"
    SettingsPage.PARENTAL_PIN_SETUP -> "Set PIN"
    SettingsPage.PARENTAL_PIN_CHANGE -> "Change PIN"
    SettingsPage.PARENTAL_PIN_INPUT_METHOD -> "PIN input method"
    SettingsPage.PARENTAL_UNLOCK_POLICY -> "Unlock policy"
    SettingsPage.OTHER -> "Other"
    SettingsPage.OTHER_SEARCH -> "Search"
    SettingsPage.ABOUT -> "About"
    SettingsPage.LIVE_TV_HIDE_UNHIDE -> "Hide Live TV categories"
    SettingsPage.LIVE_TV_HIDDEN_CHANNELS -> "Hidden channels"
    SettingsPage.MOVIE_HIDE_UNHIDE -> "Hide movie categories"
    SettingsPage.TV_SHOW_HIDE_UNHIDE -> "Hide TV show categories"
    SettingsPage.RESTRICTED_CATEGORIES -> "Restricted categories"
    SettingsPage.HISTORY_PLAYBACK -> "History"
    SettingsPage.PLAYBACK -> "Playback"
    SettingsPage.PLAYBACK_BUFFER_SIZE -> "Buffer size"
    SettingsPage.PLAYBACK_AUDIO_DECODER -> "Audio decoder"
    SettingsPage.PLAYBACK_VIDEO_DECODER -> "Video decoder"
    SettingsPage.GENERAL_PREFERRED_LANGUAGE -> "Preferred language"
    SettingsPage.GENERAL_STARTUP_CATEGORY -> "Startup category"
}

/**
 * The current page of frame as a scrolling list; page draws the rows of an entry. The shell shows
 * the page's title above it.
 */
@Composable
internal fun SettingsScreen(frame: SettingsFrameState, page: @Composable (SettingsStackEntry) -> Unit) {
    val entry = frame.current
    key(entry) {
        val focus = remember { SettingsFocusController(frame, entry) }
        CompositionLocalProvider(LocalSettingsFocus provides focus) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) { page(entry) }
        }
        val requestId = frame.focusRequestId
        LaunchedEffect(requestId) { focus.applyFocus(requestId) }
    }
}

/** Registers a row with the page's focus bookkeeping. */
@Composable
private fun Modifier.settingsFocus(label: String, focused: MutableState<Boolean>): Modifier {
    val focus = LocalSettingsFocus.current ?: return onFocusChanged { focused.value = it.isFocused }
    return focusRequester(focus.requester(label)).onFocusChanged {
        focused.value = it.isFocused
        if (it.isFocused) focus.focused(label)
    }
}

/**
 * A row: the label and, on the right, its value; OK or a tap runs onClick (opening a sub-page, an
 * action). key tells apart rows of one page that share a label (the same category in two playlists).
 */
@Composable
internal fun SettingsRow(label: String, value: String? = null, key: String = label, onClick: () -> Unit) {
    val palette = BrarirenThemeState.palette
    val focused = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth()
            .settingsFocus(key, focused)
            .clickable(onClick = onClick)
            .background(if (focused.value) palette.focusSurface else palette.panel)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = if (focused.value) palette.focusText else palette.primaryText, fontSize = 18.sp)
        if (value != null) Text(value, color = if (focused.value) palette.focusText else palette.secondaryText, fontSize = 18.sp)
    }
}

/** A switch: shows On or Off; OK or a tap hands the other value to onCheckedChange. */
@Composable
internal fun SettingsSwitchRow(label: String, checked: Boolean, key: String = label, onCheckedChange: (Boolean) -> Unit) =
    SettingsRow(label, if (checked) "On" else "Off", key) { onCheckedChange(!checked) }

/** One choice of a list; the chosen one is marked Selected. */
@Composable
internal fun SettingsChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) =
    SettingsRow(label, if (selected) "Selected" else null, onClick = onClick)

/** A text field of a page (a name, a server, a password); it takes part in the page's focus like a row. */
@Composable
internal fun SettingsTextField(label: String, value: MutableState<String>, password: Boolean = false, uri: Boolean = false) {
    val focused = remember { mutableStateOf(false) }
    OutlinedTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth().settingsFocus(label, focused),
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (uri) KeyboardType.Uri else KeyboardType.Text),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None
    )
}

/** A status or help line of a page; a blank text shows nothing. */
@Composable
internal fun SettingsMessage(text: String) {
    if (text.isNotBlank()) Text(text, color = BrarirenThemeState.palette.secondaryText, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
}

/** MAIN: the menu of the other pages. */
@Composable
internal fun SettingsMainPage(frame: SettingsFrameState) {
    for (page in listOf(
        SettingsPage.GENERAL, SettingsPage.PLAYLISTS, SettingsPage.MANAGE_CATEGORIES, SettingsPage.APPEARANCE,
        SettingsPage.PLAYBACK, SettingsPage.EPG, SettingsPage.PARENTAL_CONTROL, SettingsPage.REMOTE_CONTROL,
        SettingsPage.HISTORY_PLAYBACK, SettingsPage.OTHER, SettingsPage.ABOUT
    )) SettingsRow(settingsPageTitle(page)) { frame.open(page) }
}
