/*
 * Enumerates appearance settings with a chosen value: logo priority, sorting, timeouts, history,
 * recent channels, clock and font size.
 */
package com.brariren.player

internal enum class AppearanceChoiceKey {
    LOGOS_PRIORITY,
    GROUP_SORTING,
    CHANNEL_SORTING,
    FULL_SCREEN_SWITCHING_TIMEOUT,
    HISTORY_DAY_COUNT,
    HISTORY_DELAY,
    RECENT_CHANNELS_COUNT,
    RECENT_DELAY,
    CLOCK_POSITION,
    CLOCK_SIZE,
    CLOCK_TRANSPARENCY,
    PANELS_TIMEOUT,
    FONT_SIZE
}
