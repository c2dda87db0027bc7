/*
 * An enum that lists eight EPG settings entries in a fixed
 * order.
 */
package com.brariren.player

internal enum class EpgFocusItem {
    SOURCES,
    TIME_OFFSET,
    PAST_DAYS,
    STORE_DESCRIPTION,
    UPDATE_ON_APP_START,
    UPDATE_ON_PLAYLIST_CHANGE,
    UPDATE_EPG,
    CLEAR_EPG
}
