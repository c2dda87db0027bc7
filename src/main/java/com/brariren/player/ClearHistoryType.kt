/*
 * The three content kinds that a history clear can target.
 */
package com.brariren.player

private enum class ClearHistoryType {
    LIVE_TV,
    MOVIES,
    TV_SHOWS
}
