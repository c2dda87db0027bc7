/*
 * Two focus targets, TV guide or player, of the remote-control settings page.
 */
package com.brariren.player

internal enum class RemoteControlFocusItem {
    TV_GUIDE,
    PLAYER
}
