/*
 * Lists every screen of the private settings menu, from the main page through nested sub-pages for
 * playlists, EPG, appearance, remote control, parental control, hiding content and playback.
 * Constants are plain values with no data, so each page is identified only by its name and its
 * position in declaration order.
 */
package com.brariren.player

internal enum class SettingsPage {
    /**
     * MAIN is declared first, so its ordinal is zero.
     */
    MAIN,
    GENERAL,
    PLAYLISTS,
    EPG,
    EPG_SOURCES,
    EPG_TIME_OFFSET,
    EPG_ADD_SOURCE,
    EPG_PAST_DAYS,
    PLAYLIST_DETAIL,
    PLAYLIST_RENAME,
    PLAYLIST_PARAMETERS,
    MANAGE_CATEGORIES,
    APPEARANCE,
    APPEARANCE_THEMES,
    APPEARANCE_LOGOS,
    APPEARANCE_GROUPS,
    APPEARANCE_TV_GUIDE,
    APPEARANCE_PLAYER,
    APPEARANCE_PLAYER_INFO,
    APPEARANCE_PLAYER_HISTORY,
    APPEARANCE_PLAYER_CLOCK,
    APPEARANCE_CHOICE,
    APPEARANCE_TEXT_EDITOR,
    REMOTE_CONTROL,
    REMOTE_CONTROL_TV_GUIDE,
    REMOTE_CONTROL_PLAYER,
    PARENTAL_CONTROL,
    PARENTAL_PIN_SETUP,
    PARENTAL_PIN_CHANGE,
    PARENTAL_PIN_INPUT_METHOD,
    PARENTAL_UNLOCK_POLICY,
    OTHER,
    OTHER_SEARCH,
    ABOUT,
    LIVE_TV_HIDE_UNHIDE,
    LIVE_TV_HIDDEN_CHANNELS,
    MOVIE_HIDE_UNHIDE,
    TV_SHOW_HIDE_UNHIDE,
    RESTRICTED_CATEGORIES,
    HISTORY_PLAYBACK,
    PLAYBACK,
    PLAYBACK_BUFFER_SIZE,
    PLAYBACK_AUDIO_DECODER,
    PLAYBACK_VIDEO_DECODER,
    GENERAL_PREFERRED_LANGUAGE,
    GENERAL_STARTUP_CATEGORY
}
