/*
 * Lists content sections, the root rail, settings, menus, PIN prompts, fullscreen and exit
 * confirmation.
 */
package com.brariren.player

enum class NavigationOwner {
    LIVE_CONTENT,
    MOVIES_CONTENT,
    TV_SHOWS_CONTENT,
    MY_LIST_CONTENT,
    SEARCH_CONTENT,
    ROOT_RAIL,
    SETTINGS,
    SETTINGS_PIN,
    ADD_PLAYLIST,
    LIVE_CHANNEL_MENU,
    CATEGORY_MENU,
    CHANNEL_OPTIONS_PIN,
    FULLSCREEN,
    EXIT_CONFIRMATION
}
