/*
 * Feeds ExoPlayer callbacks into Compose state: track changes rebuild the subtitle options via
 * refreshSubtitleTracks, cue updates become trimmed subtitle text lines, and every batch of player
 * events re-reads the video and audio formats.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer

internal class FullScreenPlayerListener(
    private val subtitleTracks: MutableState<List<LiveSubtitleTrackOption>>,
    private val subtitleLines: MutableState<List<String>>,
    private val player: ExoPlayer,
    private val streamVideoFormat: MutableState<Format?>,
    private val streamAudioFormat: MutableState<Format?>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        refreshSubtitleTracks(subtitleTracks, tracks)
    }

    override fun onCues(cueGroup: CueGroup) {
        // Cues without text or with only whitespace are dropped, so an empty cue group clears the
        // shown lines.
        subtitleLines.value = cueGroup.cues.mapNotNull { cue ->
            cue.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
        }
    }

    override fun onEvents(changedPlayer: Player, events: Player.Events) {
        // Reads formats from the constructor's player rather than from changedPlayer.
        refreshStreamFormats(player, streamVideoFormat, streamAudioFormat)
    }
}
