/*
 * Top-level sections; the checkpoint's default section "LIVE_TV" matches one name.
 */
package com.brariren.player

enum class AppSection { SEARCH, LIVE_TV, MOVIES, TV_SHOWS, MY_LIST, SETTINGS }
