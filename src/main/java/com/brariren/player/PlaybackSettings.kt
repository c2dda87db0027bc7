/*
 * Immutable bundle of playback choices; buildBrarirenPlayer matches the string fields
 * case-insensitively.
 */
package com.brariren.player

data class PlaybackSettings(
    val bufferSize: String = "Small",
    val audioDecoder: String = "Hardware",
    val videoDecoder: String = "Hardware",
    val preferredLanguage: String = "System",
    val autoFrameRate: Boolean = false,
    val selectSurroundAudioTrack: Boolean = false,
    val audioPassthrough: Boolean = false
)
