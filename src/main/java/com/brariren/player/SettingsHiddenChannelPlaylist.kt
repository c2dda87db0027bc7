/*
 * Groups hidden channels under their playlist's id and display name.
 */
package com.brariren.player

data class SettingsHiddenChannelPlaylist(
    val playlistId: String,
    val playlistName: String,
    val channels: List<SettingsHiddenChannelItem>
)
