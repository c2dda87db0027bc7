/*
 * Five constants naming focus targets; declaration order fixes their ordinals.
 */
package com.brariren.player

internal enum class ManageCategoriesFocusItem { HIDDEN_CHANNELS, LIVE_TV, MOVIES, TV_SHOWS, RESTRICTED }
