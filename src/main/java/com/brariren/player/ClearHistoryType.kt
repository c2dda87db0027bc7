/*
 * The three content kinds that a history clear can target.
 */
package com.brariren.player

internal enum class ClearHistoryType {
    LIVE_TV,
    MOVIES,
    TV_SHOWS
}
