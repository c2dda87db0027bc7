/*
 * Maps every AppearanceSettings field to its own key in one private SharedPreferences file. get
 * builds a complete settings object from the stored values, using a per-key default where a value
 * is missing. save writes the whole object back through a single editor. The two methods are
 * linked only by the key strings, so each key must be spelled the same in both. If a key differs,
 * get keeps returning that field's default while save keeps writing under the other key. Nothing
 * is cached here: get builds a new object on every call.
 */
package com.brariren.player

import android.content.Context

/**
 * Holds no mutable state of its own. All state lives in the preferences file, so every caller sees
 * the same stored values.
 */
object AppearanceSettingsStore {
    /**
     * Name of the preferences file. Renaming it leaves the existing file unread, so every setting
     * would fall back to its default.
     */
    private const val PREFS = "brariren_appearance_settings_v1"

    /**
     * Every field has a default for when its key is absent, so a first run or cleared app data
     * still yields a complete object, for example playerHistoryDayCount 7,
     * playerRecentChannelsCount 10 and playerPanelsTimeoutSec 3. Stored ints come back exactly as
     * saved, with no clamping to any range. If a key holds a value of a different type, the typed
     * getter throws ClassCastException instead of returning the default.
     */
    fun get(context: Context): AppearanceSettings {
        // Android caches the SharedPreferences instance per file name within the process. A get
        // that follows save therefore sees the new values at once, even before apply has reached
        // disk.
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // getString is declared nullable, so each string read repeats its default after ?: to
        // guarantee a non-null value. prefixesToRemove and suffixesToRemove default to an empty
        // string. theme is the exception: the raw nullable string goes to normalizeBrarirenThemeName
        // with no ?: fallback. String options are stored as literal labels such as "By order in
        // playlist", "Top right" and "Medium", not as codes.
        return AppearanceSettings(
            logosPriority = p.getString("logos_priority", "Playlist") ?: "Playlist",
            inexactLogoMatching = p.getBoolean("inexact_logo_matching", false),
            groupSorting = p.getString("group_sorting", "By order in playlist") ?: "By order in playlist",
            showAllPlaylistsCategory = p.getBoolean("show_all_playlists_category", true),
            showFavoritesCategory = p.getBoolean("show_favorites_category", true),
            showAllChannelsCategory = p.getBoolean("show_all_channels_category", true),
            highlightCurrentGroupInColor = p.getBoolean("highlight_current_group", false),
            channelSorting = p.getString("channel_sorting", "By order in playlist") ?: "By order in playlist",
            showFavoriteChannelsFirst = p.getBoolean("show_favorite_channels_first", false),
            previewEnabled = p.getBoolean("preview_enabled", true),
            animatedPreviewTransition = p.getBoolean("animated_preview_transition", false),
            autoplayChannels = p.getBoolean("autoplay_channels", false),
            stayOnTvGuideWhenSwitchingChannels = p.getBoolean("stay_on_tv_guide_switching", true),
            fullScreenSwitchingTimeoutSec = p.getInt("full_screen_switching_timeout", 0),
            channelNamesEditorEnabled = p.getBoolean("channel_names_editor_enabled", false),
            prefixesToRemove = p.getString("prefixes_to_remove", "") ?: "",
            suffixesToRemove = p.getString("suffixes_to_remove", "") ?: "",
            showChannelNumbers = p.getBoolean("show_channel_numbers", false),
            showChannelNames = p.getBoolean("show_channel_names", true),
            twoLineChannelNames = p.getBoolean("two_line_channel_names", false),
            showCatchUpIcon = p.getBoolean("show_catch_up_icon", false),
            highlightCurrentChannelInColor = p.getBoolean("highlight_current_channel", false),
            twoLineProgramTitles = p.getBoolean("two_line_program_titles", false),
            highlightCurrentPrograms = p.getBoolean("highlight_current_programs", false),
            highlightProgressOnly = p.getBoolean("highlight_progress_only", false),
            showCurrentTimeIndicatorFullHeight = p.getBoolean("current_time_indicator_full_height", true),
            animatedChannelScrolling = p.getBoolean("animated_channel_scrolling", false),
            stayOnTvGuideWhenSwitchingChannelsOverlay = p.getBoolean("stay_on_tv_guide_overlay", true),
            useBackToCurrentPrograms = p.getBoolean("use_back_to_current_programs", true),
            playerChannelsListEnabled = p.getBoolean("player_channels_list_enabled", true),
            playerInfoPanelCardStyle = p.getBoolean("player_info_panel_card_style", true),
            playerShowProgramDescription = p.getBoolean("player_show_program_description", true),
            playerShowVideoResolutionInsteadOfLabels = p.getBoolean("player_show_video_resolution", false),
            playerShowTvGuideButton = p.getBoolean("player_show_tv_guide_button", true),
            playerShowHistoryButton = p.getBoolean("player_show_history_button", true),
            playerHistoryDayCount = p.getInt("player_history_day_count", 7),
            playerHistoryDelaySec = p.getInt("player_history_delay_sec", 5),
            playerShowCurrentPrograms = p.getBoolean("player_show_current_programs", true),
            playerShowPastProgramsWithoutCatchUp = p.getBoolean("player_show_past_programs", false),
            playerRecentChannelsCount = p.getInt("player_recent_channels_count", 10),
            playerRecentDelaySec = p.getInt("player_recent_delay_sec", 5),
            playerShowChannelNames = p.getBoolean("player_show_channel_names", true),
            playerClockEnabled = p.getBoolean("player_clock_enabled", false),
            playerClockPosition = p.getString("player_clock_position", "Top right") ?: "Top right",
            playerClockSize = p.getString("player_clock_size", "Medium") ?: "Medium",
            playerClockTransparency = p.getInt("player_clock_transparency", 0),
            playerPanelsTimeoutSec = p.getInt("player_panels_timeout_sec", 3),
            playerShowBlackScreenWhenSwitchingChannels = p.getBoolean("player_black_screen_switching", false),
            theme = normalizeBrarirenThemeName(p.getString("theme", "Dark")),
            fontSize = p.getString("font_size", "Medium") ?: "Medium"
        )
    }

    /**
     * Writes every field through one Editor, so the full set replaces the in-memory values
     * together when apply runs. apply returns immediately and writes to disk in the background.
     * Saving and then reading returns the same values, except theme, which get passes through
     * normalizeBrarirenThemeName.
     */
    fun save(context: Context, settings: AppearanceSettings) {
        // Besides writing the fields, the chain removes language, background_color,
        // selection_color and ui_transparency_percent. get never reads these keys, so each save
        // drops any such values left in the file.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("logos_priority", settings.logosPriority)
            .putBoolean("inexact_logo_matching", settings.inexactLogoMatching)
            .putString("group_sorting", settings.groupSorting)
            .putBoolean("show_all_playlists_category", settings.showAllPlaylistsCategory)
            .putBoolean("show_favorites_category", settings.showFavoritesCategory)
            .putBoolean("show_all_channels_category", settings.showAllChannelsCategory)
            .putBoolean("highlight_current_group", settings.highlightCurrentGroupInColor)
            .putString("channel_sorting", settings.channelSorting)
            .putBoolean("show_favorite_channels_first", settings.showFavoriteChannelsFirst)
            .putBoolean("preview_enabled", settings.previewEnabled)
            .putBoolean("animated_preview_transition", settings.animatedPreviewTransition)
            .putBoolean("autoplay_channels", settings.autoplayChannels)
            .putBoolean("stay_on_tv_guide_switching", settings.stayOnTvGuideWhenSwitchingChannels)
            .putInt("full_screen_switching_timeout", settings.fullScreenSwitchingTimeoutSec)
            .putBoolean("channel_names_editor_enabled", settings.channelNamesEditorEnabled)
            .putString("prefixes_to_remove", settings.prefixesToRemove)
            .putString("suffixes_to_remove", settings.suffixesToRemove)
            .putBoolean("show_channel_numbers", settings.showChannelNumbers)
            .putBoolean("show_channel_names", settings.showChannelNames)
            .putBoolean("two_line_channel_names", settings.twoLineChannelNames)
            .putBoolean("show_catch_up_icon", settings.showCatchUpIcon)
            .putBoolean("highlight_current_channel", settings.highlightCurrentChannelInColor)
            .putBoolean("two_line_program_titles", settings.twoLineProgramTitles)
            .putBoolean("highlight_current_programs", settings.highlightCurrentPrograms)
            .putBoolean("highlight_progress_only", settings.highlightProgressOnly)
            .putBoolean("current_time_indicator_full_height", settings.showCurrentTimeIndicatorFullHeight)
            .putBoolean("animated_channel_scrolling", settings.animatedChannelScrolling)
            .putBoolean("stay_on_tv_guide_overlay", settings.stayOnTvGuideWhenSwitchingChannelsOverlay)
            .putBoolean("use_back_to_current_programs", settings.useBackToCurrentPrograms)
            .putBoolean("player_channels_list_enabled", settings.playerChannelsListEnabled)
            .putBoolean("player_info_panel_card_style", settings.playerInfoPanelCardStyle)
            .putBoolean("player_show_program_description", settings.playerShowProgramDescription)
            .putBoolean("player_show_video_resolution", settings.playerShowVideoResolutionInsteadOfLabels)
            .putBoolean("player_show_tv_guide_button", settings.playerShowTvGuideButton)
            .putBoolean("player_show_history_button", settings.playerShowHistoryButton)
            .putInt("player_history_day_count", settings.playerHistoryDayCount)
            .putInt("player_history_delay_sec", settings.playerHistoryDelaySec)
            .putBoolean("player_show_current_programs", settings.playerShowCurrentPrograms)
            .putBoolean("player_show_past_programs", settings.playerShowPastProgramsWithoutCatchUp)
            .putInt("player_recent_channels_count", settings.playerRecentChannelsCount)
            .putInt("player_recent_delay_sec", settings.playerRecentDelaySec)
            .putBoolean("player_show_channel_names", settings.playerShowChannelNames)
            .putBoolean("player_clock_enabled", settings.playerClockEnabled)
            .putString("player_clock_position", settings.playerClockPosition)
            .putString("player_clock_size", settings.playerClockSize)
            .putInt("player_clock_transparency", settings.playerClockTransparency)
            .putInt("player_panels_timeout_sec", settings.playerPanelsTimeoutSec)
            .putBoolean("player_black_screen_switching", settings.playerShowBlackScreenWhenSwitchingChannels)
            .putString("theme", settings.theme)
            .putString("font_size", settings.fontSize)
            .remove("language")
            .remove("background_color")
            .remove("selection_color")
            .remove("ui_transparency_percent")
            .apply()
    }
}
