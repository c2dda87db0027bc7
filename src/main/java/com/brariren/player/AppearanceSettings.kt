/*
 * Holds the player's appearance and layout preferences as one immutable value, grouped into
 * category list, channel list, TV guide, in-player panel and global theme options, each with a
 * default so a no-argument construction gives a complete baseline configuration.
 */
package com.brariren.player

/**
 * Being a data class, a single option is changed with copy(name = value), which keeps every other
 * field, and two instances compare equal only when all fields match. Choice options such as
 * sorting, clock position or theme are plain strings and the counts, delays and transparency are
 * plain Ints, so nothing here limits them to the default wording or to any numeric range.
 */
data class AppearanceSettings(
    val logosPriority: String = "Playlist",
    val inexactLogoMatching: Boolean = false,
    val groupSorting: String = "By order in playlist",
    val showAllPlaylistsCategory: Boolean = true,
    val showFavoritesCategory: Boolean = true,
    val showAllChannelsCategory: Boolean = true,
    val highlightCurrentGroupInColor: Boolean = false,

    val channelSorting: String = "By order in playlist",
    val showFavoriteChannelsFirst: Boolean = false,
    val previewEnabled: Boolean = true,
    val animatedPreviewTransition: Boolean = false,
    val autoplayChannels: Boolean = false,
    val stayOnTvGuideWhenSwitchingChannels: Boolean = true,
    val fullScreenSwitchingTimeoutSec: Int = 0,
    val channelNamesEditorEnabled: Boolean = false,
    val prefixesToRemove: String = "",
    val suffixesToRemove: String = "",
    val showChannelNumbers: Boolean = false,
    val showChannelNames: Boolean = true,
    val twoLineChannelNames: Boolean = false,
    val showCatchUpIcon: Boolean = false,
    val highlightCurrentChannelInColor: Boolean = false,

    val twoLineProgramTitles: Boolean = false,
    val highlightCurrentPrograms: Boolean = false,
    val highlightProgressOnly: Boolean = false,
    val showCurrentTimeIndicatorFullHeight: Boolean = true,
    val animatedChannelScrolling: Boolean = false,
    val stayOnTvGuideWhenSwitchingChannelsOverlay: Boolean = true,
    val useBackToCurrentPrograms: Boolean = true,

    val playerChannelsListEnabled: Boolean = true,
    val playerInfoPanelCardStyle: Boolean = true,
    val playerShowProgramDescription: Boolean = true,
    val playerShowVideoResolutionInsteadOfLabels: Boolean = false,
    val playerShowTvGuideButton: Boolean = true,
    val playerShowHistoryButton: Boolean = true,
    val playerHistoryDayCount: Int = 7,
    val playerHistoryDelaySec: Int = 5,
    val playerShowCurrentPrograms: Boolean = true,
    val playerShowPastProgramsWithoutCatchUp: Boolean = false,
    val playerRecentChannelsCount: Int = 10,
    val playerRecentDelaySec: Int = 5,
    val playerShowChannelNames: Boolean = true,
    val playerClockEnabled: Boolean = false,
    val playerClockPosition: String = "Top right",
    val playerClockSize: String = "Medium",
    val playerClockTransparency: Int = 0,
    val playerPanelsTimeoutSec: Int = 3,
    val playerShowBlackScreenWhenSwitchingChannels: Boolean = false,

    val theme: String = "Dark",
    val fontSize: String = "Medium",
)

/**
 * The font size as the factor the screens multiply their text sizes by (their textScale): Small
 * 0.85, Large 1.2, anything else 1.
 */
internal val AppearanceSettings.textScale: Float
    get() = when (fontSize) {
        "Small" -> 0.85f
        "Large" -> 1.2f
        else -> 1f
    }
