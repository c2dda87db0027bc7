/*
 * The seven entries of the root rail, in the order it shows them.
 */
package com.brariren.player

internal enum class RailIconType {
    SEARCH,
    LIVE_TV,
    MOVIES,
    TV_SHOWS,
    MY_LIST,
    SETTINGS,
    EXIT
}
