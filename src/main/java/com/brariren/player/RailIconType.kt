/*
 * A fixed set of seven rail icon kinds, private to this file.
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
