/*
 * Two focus targets, TV guide or player, usable only within this file.
 */
package com.brariren.player

private enum class RemoteControlFocusItem {
    TV_GUIDE,
    PLAYER
}
