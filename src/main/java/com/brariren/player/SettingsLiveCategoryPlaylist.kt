/*
 * Groups a playlist's live categories and their enabled flags under its id.
 */
package com.brariren.player

data class SettingsLiveCategoryPlaylist(
    val playlistId: String,
    val playlistName: String,
    val categories: List<SettingsLiveCategoryItem>
)
