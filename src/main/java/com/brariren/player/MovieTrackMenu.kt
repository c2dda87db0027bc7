/*
 * Track menus for audio, subtitles, brightness and screen size.
 */
package com.brariren.player

enum class MovieTrackMenu { AUDIO, SUBTITLE, BRIGHTNESS, SCREEN_SIZE }
