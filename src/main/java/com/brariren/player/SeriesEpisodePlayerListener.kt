/*
 * Relays ExoPlayer events into Compose state: the audio and subtitle track lists, the playing flag
 * and trimmed subtitle text. It also fires the completion callback once when playback ends.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup

internal class SeriesEpisodePlayerListener(
    private val audioTracks: MutableState<List<SeriesTrackOption>>,
    private val subtitleTracks: MutableState<List<SeriesTrackOption>>,
    private val isPlaying: MutableState<Boolean>,
    private val onPlaybackCompleted: () -> Unit,
    private val completionReported: MutableState<Boolean>,
    private val subtitleLines: MutableState<List<String>>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        refreshSeriesTracks(audioTracks, subtitleTracks, tracks)
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The shared completionReported flag stops this listener and the periodic progress check
        // from both calling onPlaybackCompleted.
        if (playbackState == Player.STATE_ENDED && !completionReported.value) {
            completionReported.value = true
            onPlaybackCompleted()
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        // Cues with no text or only blank text are dropped, so an empty list means there is no
        // subtitle line to show.
        subtitleLines.value = cueGroup.cues.mapNotNull { cue ->
            cue.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
        }
    }
}
