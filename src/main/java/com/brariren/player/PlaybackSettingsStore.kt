/*
 * Persists PlaybackSettings in a private SharedPreferences file with one key per field, and
 * rebuilds them using the same defaults as the data class. get and save must use the same key
 * names, because a key renamed on only one side reads as the default.
 */
package com.brariren.player

import android.content.Context

object PlaybackSettingsStore {
    /**
     * A different file name reads a different file, so every setting would return to its default.
     */
    private const val PREFS = "brariren_playback_settings_v1"

    fun get(context: Context): PlaybackSettings {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored "Device default" in any case is read back as "System", and buildBrarirenPlayer
        // resolves both to the device language.
        return PlaybackSettings(
            bufferSize = p.getString("buffer_size", "Small") ?: "Small",
            audioDecoder = p.getString("audio_decoder", "Hardware") ?: "Hardware",
            videoDecoder = p.getString("video_decoder", "Hardware") ?: "Hardware",
            preferredLanguage = (p.getString("preferred_language", "System") ?: "System")
                .let { if (it.equals("Device default", true)) "System" else it },
            autoFrameRate = p.getBoolean("auto_frame_rate", false),
            selectSurroundAudioTrack = p.getBoolean("select_surround_audio_track", false),
            audioPassthrough = p.getBoolean("audio_passthrough", false)
        )
    }

    fun save(context: Context, settings: PlaybackSettings) {
        // apply() commits to memory at once and writes to disk in the background, so a following
        // get already sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("buffer_size", settings.bufferSize)
            .putString("audio_decoder", settings.audioDecoder)
            .putString("video_decoder", settings.videoDecoder)
            .putString("preferred_language", settings.preferredLanguage)
            .putBoolean("auto_frame_rate", settings.autoFrameRate)
            .putBoolean("select_surround_audio_track", settings.selectSurroundAudioTrack)
            .putBoolean("audio_passthrough", settings.audioPassthrough)
            .apply()
    }
}
