/*
 * The appearance pages of the settings: the menu of AppearanceFocusItem, the themes with their
 * preview colours, the logo, group and channel, TV guide and player options, one page that picks
 * the value of an AppearanceChoiceKey and one that edits the prefixes or suffixes removed from
 * channel names. Every change is saved through AppearanceSettingsStore and put in BrariRenApp's
 * appAppearanceSettings at once, so the theme is applied and the sections read the new values.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Every appearance change on these pages goes through here: the store is written first, then the
 * holder, whose new value makes BrariRenApp and every page that reads it recompose with the
 * change.
 */
private fun saveAppearance(context: Context, holder: MutableState<AppearanceSettings>, settings: AppearanceSettings) {
    AppearanceSettingsStore.save(context, settings)
    holder.value = settings
}

/** Title, options and chosen label of each choice; whole numbers are shown and stored as plain numbers. */
internal fun appearanceChoiceSpec(key: AppearanceChoiceKey, s: AppearanceSettings): AppearanceChoiceSpec {
    // Numeric options become their decimal strings, e.g. numbers(0, 3, 5, 10) gives "0", "3", "5"
    // and "10", so they can be compared with the current value's toString.
    fun numbers(vararg values: Int) = values.map { it.toString() }
    // selected must equal one option label exactly for the choice page to mark it; a stored value
    // outside the list, e.g. a timeout of 7 against 0, 3, 5 and 10, leaves no option marked while
    // the row still shows "7".
    return when (key) {
        AppearanceChoiceKey.LOGOS_PRIORITY -> AppearanceChoiceSpec("Logos priority", listOf("Playlist", "EPG"), s.logosPriority)
        AppearanceChoiceKey.GROUP_SORTING -> AppearanceChoiceSpec("Group sorting", listOf("By order in playlist", "Alphabetically"), s.groupSorting)
        AppearanceChoiceKey.CHANNEL_SORTING -> AppearanceChoiceSpec("Channel sorting", listOf("By order in playlist", "Alphabetically"), s.channelSorting)
        // For a stored timeout of 5 the spec is ("Full screen switching timeout (s)",
        // ["0","3","5","10"], "5"), so the "5" row is the one marked.
        AppearanceChoiceKey.FULL_SCREEN_SWITCHING_TIMEOUT -> AppearanceChoiceSpec("Full screen switching timeout (s)", numbers(0, 3, 5, 10), s.fullScreenSwitchingTimeoutSec.toString())
        AppearanceChoiceKey.HISTORY_DAY_COUNT -> AppearanceChoiceSpec("History days", numbers(1, 3, 7, 14), s.playerHistoryDayCount.toString())
        AppearanceChoiceKey.HISTORY_DELAY -> AppearanceChoiceSpec("History delay (s)", numbers(0, 3, 5, 10), s.playerHistoryDelaySec.toString())
        AppearanceChoiceKey.RECENT_CHANNELS_COUNT -> AppearanceChoiceSpec("Recent channels", numbers(5, 10, 20), s.playerRecentChannelsCount.toString())
        AppearanceChoiceKey.RECENT_DELAY -> AppearanceChoiceSpec("Recent channels delay (s)", numbers(0, 3, 5, 10), s.playerRecentDelaySec.toString())
        AppearanceChoiceKey.CLOCK_POSITION -> AppearanceChoiceSpec("Clock position", listOf("Top left", "Top right", "Bottom left", "Bottom right"), s.playerClockPosition)
        AppearanceChoiceKey.CLOCK_SIZE -> AppearanceChoiceSpec("Clock size", listOf("Small", "Medium", "Large"), s.playerClockSize)
        AppearanceChoiceKey.CLOCK_TRANSPARENCY -> AppearanceChoiceSpec("Clock transparency (%)", numbers(0, 25, 50, 75), s.playerClockTransparency.toString())
        AppearanceChoiceKey.PANELS_TIMEOUT -> AppearanceChoiceSpec("Panels timeout (s)", numbers(3, 5, 10, 15), s.playerPanelsTimeoutSec.toString())
        AppearanceChoiceKey.FONT_SIZE -> AppearanceChoiceSpec("Font size", listOf("Small", "Medium", "Large"), s.fontSize)
    }
}

/** The settings with option, a label of appearanceChoiceSpec(key), chosen. */
internal fun AppearanceSettings.withChoice(key: AppearanceChoiceKey, option: String): AppearanceSettings = when (key) {
    // Each key changes exactly one field and must map to the same field that appearanceChoiceSpec
    // reads, or choosing an option would save one field and mark another.
    AppearanceChoiceKey.LOGOS_PRIORITY -> copy(logosPriority = option)
    AppearanceChoiceKey.GROUP_SORTING -> copy(groupSorting = option)
    AppearanceChoiceKey.CHANNEL_SORTING -> copy(channelSorting = option)
    // Numeric keys parse the label with toInt, e.g. "10" becomes 10; a label that is not a whole
    // number throws NumberFormatException, so only the numbers() labels fit these keys.
    AppearanceChoiceKey.FULL_SCREEN_SWITCHING_TIMEOUT -> copy(fullScreenSwitchingTimeoutSec = option.toInt())
    AppearanceChoiceKey.HISTORY_DAY_COUNT -> copy(playerHistoryDayCount = option.toInt())
    AppearanceChoiceKey.HISTORY_DELAY -> copy(playerHistoryDelaySec = option.toInt())
    AppearanceChoiceKey.RECENT_CHANNELS_COUNT -> copy(playerRecentChannelsCount = option.toInt())
    AppearanceChoiceKey.RECENT_DELAY -> copy(playerRecentDelaySec = option.toInt())
    AppearanceChoiceKey.CLOCK_POSITION -> copy(playerClockPosition = option)
    AppearanceChoiceKey.CLOCK_SIZE -> copy(playerClockSize = option)
    AppearanceChoiceKey.CLOCK_TRANSPARENCY -> copy(playerClockTransparency = option.toInt())
    AppearanceChoiceKey.PANELS_TIMEOUT -> copy(playerPanelsTimeoutSec = option.toInt())
    AppearanceChoiceKey.FONT_SIZE -> copy(fontSize = option)
}

/** A switch of one AppearanceSettings field: checked reads it, update writes it. */
@Composable
private fun AppearanceSwitch(
    settings: MutableState<AppearanceSettings>,
    label: String,
    checked: AppearanceSettings.() -> Boolean,
    update: AppearanceSettings.(Boolean) -> AppearanceSettings
) {
    val context = LocalContext.current
    // checked reads the current value for the switch, and a toggle builds a new settings object
    // with update from the value held at that moment before saving it, e.g. Preview turned on
    // saves copy(previewEnabled = true).
    SettingsSwitchRow(label, settings.value.checked()) { saveAppearance(context, settings, settings.value.update(it)) }
}

/** A row showing a choice's current value; it opens APPEARANCE_CHOICE for the key. */
@Composable
private fun AppearanceChoiceRow(frame: SettingsFrameState, settings: MutableState<AppearanceSettings>, key: AppearanceChoiceKey) {
    // The spec is rebuilt on each recomposition, so the row's right-hand text follows the saved
    // value as soon as the holder changes.
    val spec = appearanceChoiceSpec(key, settings.value)
    // The key travels as its enum name in the page argument; SettingsAppearanceChoicePage turns it
    // back with valueOf, so the two sides must use the same enum.
    SettingsRow(spec.title, spec.selected) { frame.open(SettingsPage.APPEARANCE_CHOICE, key.name) }
}

/**
 * Opens a sub-page with its standard title; value is optional text on the row, such as the theme
 * name or the clock's On or Off.
 */
@Composable
private fun AppearancePageRow(frame: SettingsFrameState, page: SettingsPage, value: String? = null) =
    SettingsRow(settingsPageTitle(page), value) { frame.open(page) }

/** APPEARANCE: the menu of AppearanceFocusItem (the TV guide options follow the groups). */
@Composable
internal fun SettingsAppearancePage(
    frame: SettingsFrameState,
    appAppearanceSettings: MutableState<AppearanceSettings>,
    posterOnlyBrowseMode: MutableState<Boolean>
) {
    val context = LocalContext.current
    // Rows appear in the declaration order of AppearanceFocusItem; GROUPS is the only item that
    // emits two rows, so the TV guide row has no entry of its own and always sits right after
    // Groups.
    for (item in AppearanceFocusItem.entries) when (item) {
        AppearanceFocusItem.THEMES -> AppearancePageRow(frame, SettingsPage.APPEARANCE_THEMES, appAppearanceSettings.value.theme)
        // This switch is not an AppearanceSettings field: it is kept in
        // PosterOnlyBrowseSettingsStore and its own holder, so it bypasses saveAppearance.
        AppearanceFocusItem.POSTER_ONLY -> SettingsSwitchRow("Posters only", posterOnlyBrowseMode.value) {
            PosterOnlyBrowseSettingsStore.save(context, it)
            posterOnlyBrowseMode.value = it
        }
        AppearanceFocusItem.LOGOS -> AppearancePageRow(frame, SettingsPage.APPEARANCE_LOGOS)
        AppearanceFocusItem.GROUPS -> {
            AppearancePageRow(frame, SettingsPage.APPEARANCE_GROUPS)
            AppearancePageRow(frame, SettingsPage.APPEARANCE_TV_GUIDE)
        }
        AppearanceFocusItem.PLAYER -> AppearancePageRow(frame, SettingsPage.APPEARANCE_PLAYER)
        AppearanceFocusItem.FONT_SIZE -> AppearanceChoiceRow(frame, appAppearanceSettings, AppearanceChoiceKey.FONT_SIZE)
    }
}

/** APPEARANCE_THEMES: each theme with its preview colours; BrariRenApp applies the chosen one. */
@Composable
internal fun SettingsAppearanceThemesPage(appAppearanceSettings: MutableState<AppearanceSettings>) {
    val context = LocalContext.current
    // Every theme gets a choice row followed by a strip of its preview colours, each drawn as a 32
    // by 12 dp box with 4 dp between boxes.
    for (name in BrarirenThemeNames) {
        // A theme is marked when its name equals the saved theme string exactly; choosing one
        // saves only the theme field and leaves the rest of the settings as they were.
        SettingsChoiceRow(name, appAppearanceSettings.value.theme == name) {
            saveAppearance(context, appAppearanceSettings, appAppearanceSettings.value.copy(theme = name))
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (colour in brarirenThemePreviewColors(name)) Box(Modifier.size(32.dp, 12.dp).background(colour))
        }
    }
}

/**
 * The logo options: a priority choice between Playlist and EPG and a switch for inexact matching.
 */
@Composable
internal fun SettingsAppearanceLogosPage(frame: SettingsFrameState, appAppearanceSettings: MutableState<AppearanceSettings>) {
    AppearanceChoiceRow(frame, appAppearanceSettings, AppearanceChoiceKey.LOGOS_PRIORITY)
    AppearanceSwitch(appAppearanceSettings, "Inexact logo matching", { inexactLogoMatching }) { copy(inexactLogoMatching = it) }
}

/** APPEARANCE_GROUPS: the category list and the channel list, with the channel-name rules. */
@Composable
internal fun SettingsAppearanceGroupsPage(frame: SettingsFrameState, appAppearanceSettings: MutableState<AppearanceSettings>) {
    // s is the same holder, so every row here reads and writes the shared settings.
    val s = appAppearanceSettings
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.GROUP_SORTING)
    AppearanceSwitch(s, "Show All playlists category", { showAllPlaylistsCategory }) { copy(showAllPlaylistsCategory = it) }
    AppearanceSwitch(s, "Show Favourites category", { showFavoritesCategory }) { copy(showFavoritesCategory = it) }
    AppearanceSwitch(s, "Show All channels category", { showAllChannelsCategory }) { copy(showAllChannelsCategory = it) }
    AppearanceSwitch(s, "Highlight current group in colour", { highlightCurrentGroupInColor }) { copy(highlightCurrentGroupInColor = it) }
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.CHANNEL_SORTING)
    AppearanceSwitch(s, "Show favourite channels first", { showFavoriteChannelsFirst }) { copy(showFavoriteChannelsFirst = it) }
    AppearanceSwitch(s, "Preview", { previewEnabled }) { copy(previewEnabled = it) }
    AppearanceSwitch(s, "Animated preview transition", { animatedPreviewTransition }) { copy(animatedPreviewTransition = it) }
    AppearanceSwitch(s, "Autoplay channels", { autoplayChannels }) { copy(autoplayChannels = it) }
    AppearanceSwitch(s, "Stay on TV guide when switching channels", { stayOnTvGuideWhenSwitchingChannels }) { copy(stayOnTvGuideWhenSwitchingChannels = it) }
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.FULL_SCREEN_SWITCHING_TIMEOUT)
    AppearanceSwitch(s, "Channel names editor", { channelNamesEditorEnabled }) { copy(channelNamesEditorEnabled = it) }
    // The row shows the saved text and opens the editor with the PREFIXES name as argument; the
    // suffix row below does the same with SUFFIXES.
    SettingsRow("Prefixes to remove", s.value.prefixesToRemove) { frame.open(SettingsPage.APPEARANCE_TEXT_EDITOR, AppearanceTextKey.PREFIXES.name) }
    SettingsRow("Suffixes to remove", s.value.suffixesToRemove) { frame.open(SettingsPage.APPEARANCE_TEXT_EDITOR, AppearanceTextKey.SUFFIXES.name) }
    AppearanceSwitch(s, "Show channel numbers", { showChannelNumbers }) { copy(showChannelNumbers = it) }
    AppearanceSwitch(s, "Show channel names", { showChannelNames }) { copy(showChannelNames = it) }
    AppearanceSwitch(s, "Two-line channel names", { twoLineChannelNames }) { copy(twoLineChannelNames = it) }
    AppearanceSwitch(s, "Show catch-up icon", { showCatchUpIcon }) { copy(showCatchUpIcon = it) }
    AppearanceSwitch(s, "Highlight current channel in colour", { highlightCurrentChannelInColor }) { copy(highlightCurrentChannelInColor = it) }
}

/**
 * The TV guide options are all switches, so this page opens no choice page and needs no frame.
 */
@Composable
internal fun SettingsAppearanceTvGuidePage(appAppearanceSettings: MutableState<AppearanceSettings>) {
    val s = appAppearanceSettings
    AppearanceSwitch(s, "Two-line programme titles", { twoLineProgramTitles }) { copy(twoLineProgramTitles = it) }
    AppearanceSwitch(s, "Highlight current programmes", { highlightCurrentPrograms }) { copy(highlightCurrentPrograms = it) }
    AppearanceSwitch(s, "Highlight progress only", { highlightProgressOnly }) { copy(highlightProgressOnly = it) }
    AppearanceSwitch(s, "Current time line at full height", { showCurrentTimeIndicatorFullHeight }) { copy(showCurrentTimeIndicatorFullHeight = it) }
    AppearanceSwitch(s, "Animated channel scrolling", { animatedChannelScrolling }) { copy(animatedChannelScrolling = it) }
    AppearanceSwitch(s, "Stay on TV guide overlay when switching channels", { stayOnTvGuideWhenSwitchingChannelsOverlay }) { copy(stayOnTvGuideWhenSwitchingChannelsOverlay = it) }
    AppearanceSwitch(s, "Back returns to current programmes", { useBackToCurrentPrograms }) { copy(useBackToCurrentPrograms = it) }
}

/**
 * Player options: switches and a panels timeout choice here, with info, history and clock on their
 * own pages; the clock row shows On or Off from playerClockEnabled.
 */
@Composable
internal fun SettingsAppearancePlayerPage(frame: SettingsFrameState, appAppearanceSettings: MutableState<AppearanceSettings>) {
    val s = appAppearanceSettings
    AppearanceSwitch(s, "Channels list", { playerChannelsListEnabled }) { copy(playerChannelsListEnabled = it) }
    AppearanceSwitch(s, "Show channel names", { playerShowChannelNames }) { copy(playerShowChannelNames = it) }
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.PANELS_TIMEOUT)
    AppearanceSwitch(s, "Black screen when switching channels", { playerShowBlackScreenWhenSwitchingChannels }) { copy(playerShowBlackScreenWhenSwitchingChannels = it) }
    AppearancePageRow(frame, SettingsPage.APPEARANCE_PLAYER_INFO)
    AppearancePageRow(frame, SettingsPage.APPEARANCE_PLAYER_HISTORY)
    AppearancePageRow(frame, SettingsPage.APPEARANCE_PLAYER_CLOCK, if (s.value.playerClockEnabled) "On" else "Off")
}

/**
 * Switches for the player's info panel; each saves through AppearanceSwitch on every toggle.
 */
@Composable
internal fun SettingsAppearancePlayerInfoPage(appAppearanceSettings: MutableState<AppearanceSettings>) {
    val s = appAppearanceSettings
    AppearanceSwitch(s, "Card style", { playerInfoPanelCardStyle }) { copy(playerInfoPanelCardStyle = it) }
    AppearanceSwitch(s, "Show programme description", { playerShowProgramDescription }) { copy(playerShowProgramDescription = it) }
    AppearanceSwitch(s, "Show video resolution instead of labels", { playerShowVideoResolutionInsteadOfLabels }) { copy(playerShowVideoResolutionInsteadOfLabels = it) }
    AppearanceSwitch(s, "Show TV guide button", { playerShowTvGuideButton }) { copy(playerShowTvGuideButton = it) }
    AppearanceSwitch(s, "Show history button", { playerShowHistoryButton }) { copy(playerShowHistoryButton = it) }
}

/**
 * History and recent-channel settings; all four choices open the shared choice page with their own
 * key.
 */
@Composable
internal fun SettingsAppearancePlayerHistoryPage(frame: SettingsFrameState, appAppearanceSettings: MutableState<AppearanceSettings>) {
    val s = appAppearanceSettings
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.HISTORY_DAY_COUNT)
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.HISTORY_DELAY)
    AppearanceSwitch(s, "Show current programmes", { playerShowCurrentPrograms }) { copy(playerShowCurrentPrograms = it) }
    AppearanceSwitch(s, "Show past programmes without catch-up", { playerShowPastProgramsWithoutCatchUp }) { copy(playerShowPastProgramsWithoutCatchUp = it) }
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.RECENT_CHANNELS_COUNT)
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.RECENT_DELAY)
}

/**
 * The clock switch and its three choices; the choices stay reachable while the clock is off.
 */
@Composable
internal fun SettingsAppearancePlayerClockPage(frame: SettingsFrameState, appAppearanceSettings: MutableState<AppearanceSettings>) {
    val s = appAppearanceSettings
    AppearanceSwitch(s, "Clock", { playerClockEnabled }) { copy(playerClockEnabled = it) }
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.CLOCK_POSITION)
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.CLOCK_SIZE)
    AppearanceChoiceRow(frame, s, AppearanceChoiceKey.CLOCK_TRANSPARENCY)
}

/** APPEARANCE_CHOICE: the options of the AppearanceChoiceKey named by the argument; choosing one goes back. */
@Composable
internal fun SettingsAppearanceChoicePage(frame: SettingsFrameState, entry: SettingsStackEntry, appAppearanceSettings: MutableState<AppearanceSettings>) {
    val context = LocalContext.current
    // valueOf throws IllegalArgumentException when the argument is not a key name; the rows in
    // this file always pass key.name.
    val key = AppearanceChoiceKey.valueOf(entry.argument)
    val spec = appearanceChoiceSpec(key, appAppearanceSettings.value)
    SettingsMessage(spec.title)
    // Only the option equal to the current value is marked; the spec is read from the holder, so
    // after a save the marks follow the new value.
    for (option in spec.options) SettingsChoiceRow(option, option == spec.selected) {
        saveAppearance(context, appAppearanceSettings, appAppearanceSettings.value.withChoice(key, option))
        // The choice is saved before going back, so the page below already reads the new value
        // when it is shown again.
        frame.back()
    }
}

/** APPEARANCE_TEXT_EDITOR: the prefixes or suffixes (AppearanceTextKey in the argument) removed from channel names. */
@Composable
internal fun SettingsAppearanceTextEditorPage(frame: SettingsFrameState, entry: SettingsStackEntry, appAppearanceSettings: MutableState<AppearanceSettings>) {
    val context = LocalContext.current
    // Any argument other than PREFIXES edits the suffixes; an argument that is not a key name
    // makes valueOf throw.
    val prefixes = AppearanceTextKey.valueOf(entry.argument) == AppearanceTextKey.PREFIXES
    val settings = appAppearanceSettings.value
    // The field is seeded once when the page enters composition, so later recompositions do not
    // overwrite what is being typed.
    val text = remember { mutableStateOf(if (prefixes) settings.prefixesToRemove else settings.suffixesToRemove) }
    SettingsTextField(if (prefixes) "Prefixes to remove" else "Suffixes to remove", text)
    SettingsMessage("Separate several with commas or new lines. Channel names in the TV guide lose them while the Channel names editor is on.")
    SettingsRow("Save") {
        // trim removes only leading and trailing whitespace; commas and inner line breaks stay as
        // typed, e.g. " HD, FHD\n" is saved as "HD, FHD".
        val value = text.value.trim()
        // Only the edited field changes; the copy is taken from the settings read at the page's
        // last recomposition, and nothing is saved until Save is chosen.
        saveAppearance(context, appAppearanceSettings, if (prefixes) settings.copy(prefixesToRemove = value) else settings.copy(suffixesToRemove = value))
        frame.back()
    }
}
