/*
 * Lists the three startup sections, each with a label for display.
 */
package com.brariren.player

enum class DefaultStartupCategory(val displayName: String) {
    LIVE_TV("Live TV"),
    MOVIES("Movies"),
    TV_SHOWS("TV Shows")
}
