/*
 * Four adjustable items: audio, subtitle, brightness and screen size.
 */
package com.brariren.player

private enum class MoviePlayerSettingsFocus { AUDIO, SUBTITLE, BRIGHTNESS, SCREEN_SIZE }
