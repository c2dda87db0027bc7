/*
 * Describes one hidden channel by key and name; group defaults to empty.
 */
package com.brariren.player

data class SettingsHiddenChannelItem(
    val channelKey: String,
    val channelName: String,
    val groupName: String = ""
)
