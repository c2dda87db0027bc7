/*
 * Enumerates the settings pages the live player can show.
 */
package com.brariren.player

internal enum class LivePlayerSettingsPage {
    BRIGHTNESS,
    SCREEN_SIZE,
    CC
}
