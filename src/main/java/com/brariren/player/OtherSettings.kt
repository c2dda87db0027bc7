/*
 * Three preference flags whose defaults match the fallbacks in OtherSettingsStore.get.
 */
package com.brariren.player

data class OtherSettings(
    val showSearchHistory: Boolean = true,
    val showFavoriteChannelsFirst: Boolean = true,
    val stayOnSearchScreenWhenSwitchingChannels: Boolean = false
)
