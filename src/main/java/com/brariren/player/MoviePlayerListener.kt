/*
 * Forwards Media3 player events into Compose state that the player UI reads: the audio and
 * subtitle track lists, the playing flag, the subtitle lines, and a completion callback that runs
 * only once.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup

class MoviePlayerListener(
    private val audioTracks: MutableState<List<MovieTrackOption>>,
    private val subtitleTracks: MutableState<List<MovieTrackOption>>,
    private val isPlaying: MutableState<Boolean>,
    private val onPlaybackCompleted: () -> Unit,
    private val completionReported: MutableState<Boolean>,
    private val subtitleLines: MutableState<List<String>>
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        refreshTracks(audioTracks, subtitleTracks, tracks)
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // completionReported is a shared flag, so the callback runs only once even if progress
        // reporting has already marked playback completed.
        if (playbackState == Player.STATE_ENDED && !completionReported.value) {
            completionReported.value = true
            onPlaybackCompleted()
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        // Each cue's text is trimmed, and cues with no text or only whitespace are dropped, so no
        // visible subtitle gives an empty list.
        subtitleLines.value = cueGroup.cues
            .mapNotNull { cue -> cue.text?.toString()?.trim()?.takeIf { it.isNotBlank() } }
    }
}
