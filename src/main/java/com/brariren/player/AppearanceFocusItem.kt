/*
 * Enumerates the focusable entries of the appearance screen, from themes through font size.
 */
package com.brariren.player

internal enum class AppearanceFocusItem {
    THEMES,
    POSTER_ONLY,
    LOGOS,
    GROUPS,
    PLAYER,
    FONT_SIZE
}
