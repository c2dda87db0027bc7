/*
 * Turns a PlaybackSettings into a configured ExoPlayer. buildBrarirenPlayer builds four pieces in
 * order: a codec selector that reorders decoders, a renderers factory that uses it and picks the
 * audio sink, a load control sized by the buffer setting, and a track selector whose language
 * comes from preferredLanguageCode, which falls back to deviceLanguageCode. It then assembles
 * these into the player. The settings are read only while the player is built, so later changes
 * take effect only in a new player.
 */
package com.brariren.player

import android.content.Context
import android.os.Build
import android.view.accessibility.CaptioningManager
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.util.Locale

/**
 * Returns the lowercase language of the first system locale, or null when that language is blank
 * or "und" (undetermined), so the track selector gets no language preference.
 */
private fun deviceLanguageCode(context: Context): String? {
    val code = when {
        // API 24 and later expose a locale list whose first entry is the user's top choice, while
        // older releases have only the single deprecated locale.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> context.resources.configuration.locales[0]?.language
        else -> @Suppress("DEPRECATION") context.resources.configuration.locale?.language
    }?.lowercase(Locale.ROOT)
    return code?.takeIf { it.isNotBlank() && it != "und" }
}

/**
 * Maps a display name to its two-letter code, ignoring case and surrounding spaces, so " French "
 * gives "fr". "Provider default" gives null, which leaves the language choice to the stream, and
 * any other unlisted name falls back to the device language.
 */
private fun preferredLanguageCode(context: Context, preference: String): String? {
    return when (preference.trim().lowercase(Locale.ROOT)) {
        "english" -> "en"
        "spanish" -> "es"
        "french" -> "fr"
        "german" -> "de"
        "italian" -> "it"
        "portuguese" -> "pt"
        "arabic" -> "ar"
        "punjabi" -> "pa"
        "hindi" -> "hi"
        "russian" -> "ru"
        "chinese" -> "zh"
        "japanese" -> "ja"
        "korean" -> "ko"
        "turkish" -> "tr"
        "provider default" -> null
        "device default", "system" -> deviceLanguageCode(context)
        else -> deviceLanguageCode(context)
    }
}

fun buildBrarirenPlayer(context: Context, settings: PlaybackSettings): ExoPlayer {
    // Reorders the default decoder list without removing any entry. For example, for video/avc
    // with videoDecoder "Software" and decoders [hwA, swB], the result is [swB, hwA].
    val mediaCodecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
        val infos = MediaCodecSelector.DEFAULT.getDecoderInfos(
            mimeType,
            requiresSecureDecoder,
            requiresTunnelingDecoder
        )
        // Types that are neither audio nor video, such as text, always use the hardware
        // preference.
        val preferSoftware = when {
            mimeType.startsWith("audio/") -> settings.audioDecoder.equals("Software", true)
            mimeType.startsWith("video/") -> settings.videoDecoder.equals("Software", true)
            else -> false
        }
        // A decoder that is neither software-only nor hardware-accelerated fails the hardware
        // filter, so it stays behind the accelerated decoders.
        val preferred = infos.filter { if (preferSoftware) it.softwareOnly else it.hardwareAccelerated }
        // The decoders that do not match keep their original order after the preferred ones, and
        // when nothing matches, the list is returned unchanged, so a decoder is still available.
        if (preferred.isNotEmpty()) preferred + infos.filterNot(preferred::contains) else infos
    }

    val renderersFactory = object : DefaultRenderersFactory(context) {
        init {
            setMediaCodecSelector(mediaCodecSelector)
            // With fallback on, a decoder that fails to initialise is followed by the next one in
            // the reordered list instead of ending playback.
            setEnableDecoderFallback(true)
        }

        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioOutputPlaybackParams: Boolean
        ): AudioSink? {
            // With passthrough on, the factory's default sink is used, which can follow what the
            // device reports it can output. Otherwise the sink is pinned to the default stereo PCM
            // capabilities, so compressed audio is decoded on the device.
            return when {
                settings.audioPassthrough -> super.buildAudioSink(
                    context,
                    enableFloatOutput,
                    enableAudioOutputPlaybackParams
                )
                else -> @Suppress("DEPRECATION") DefaultAudioSink.Builder()
                    .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioOutputPlaybackParameters(enableAudioOutputPlaybackParams)
                    .build()
            }
        }
    }

    val loadControl = DefaultLoadControl.Builder().apply {
        // The arguments are the minimum buffer, maximum buffer, buffer needed to start and buffer
        // needed to resume after a stall, all in milliseconds. "Medium", for example, starts after
        // 1.5 s and resumes after 5 s, and any unlisted value, including "Small", uses the
        // smallest profile.
        when (settings.bufferSize.lowercase()) {
            "medium" -> setBufferDurationsMs(20_000, 60_000, 1_500, 5_000)
            "large" -> setBufferDurationsMs(30_000, 120_000, 2_000, 7_000)
            else -> setBufferDurationsMs(10_000, 30_000, 1_000, 2_500)
        }
    }.build()

    val preferredLanguage = preferredLanguageCode(context, settings.preferredLanguage)
    val captioningManager = context.getSystemService(Context.CAPTIONING_SERVICE) as? CaptioningManager
    // Text tracks are chosen by default only when system captions are turned on, and a missing
    // captioning service counts as off.
    val systemCaptionsEnabled = captioningManager?.isEnabled == true
    val trackSelector = DefaultTrackSelector(context)
    // With surround off, audio is capped at 2 channels, so a stereo track wins over 5.1 when both
    // exist. With surround on, the cap is lifted but is still limited by the device constraint
    // below.
    trackSelector.setParameters(
        trackSelector.buildUponParameters()
            .setViewportSizeToPhysicalDisplaySize(true)
            .setMaxAudioChannelCount(
                if (settings.selectSurroundAudioTrack) Int.MAX_VALUE else 2
            )
            // Keep the selected audio channel count within what the device can output.
            .setConstrainAudioChannelCountToDeviceCapabilities(true)
            .setPreferredAudioLanguage(preferredLanguage)
            .apply {
                // Text uses the same language as audio, so a null from "Provider default" enables
                // text by default without a language preference.
                if (systemCaptionsEnabled) {
                    setPreferredTextLanguage(preferredLanguage)
                        .setSelectTextByDefault(true)
                } else {
                    setPreferredTextLanguage(null)
                        .setSelectTextByDefault(false)
                }
            }
    )

    // playWhenReady is set before the player is returned, so playback begins as soon as the caller
    // adds media and prepares the player.
    return ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(loadControl)
        .setTrackSelector(trackSelector)
        .setVideoChangeFrameRateStrategy(
            if (settings.autoFrameRate) {
                // Changes the display refresh rate only when the change is seamless.
                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
            } else {
                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
            }
        )
        .build()
        .apply { playWhenReady = true }
}
