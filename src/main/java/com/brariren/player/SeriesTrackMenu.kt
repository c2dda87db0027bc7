/*
 * The episode player's menus and track options (the twins of MovieTrackMenu and
 * MovieTrackOption), the menu row that TrackRowItemContent draws, and refreshSeriesTracks, which
 * turns the player's Tracks into the audio and subtitle options.
 */
package com.brariren.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.media3.common.C
import androidx.media3.common.Tracks

/** The series player's menus. */
internal enum class SeriesTrackMenu { AUDIO, SUBTITLE, SCREEN_SIZE }

/** One selectable track, located by its Media3 group and its index within that group. */
internal data class SeriesTrackOption(
    val group: Tracks.Group,
    val trackIndex: Int,
    val label: String,
    val language: String,
    val selected: Boolean
)

/** A menu row whose Up and Down keys move focus through [onMoveUp] and [onMoveDown]. */
@Composable
internal fun SeriesTrackMenuButton(
    label: String,
    selected: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    modifier: Modifier,
    onClick: () -> Unit
) {
    VodMenuRow(
        label,
        selected,
        modifier.onPreviewKeyEvent { event ->
            val move = when (event.key) {
                Key.DirectionUp -> onMoveUp
                Key.DirectionDown -> onMoveDown
                else -> return@onPreviewKeyEvent false
            }
            if (event.type == KeyEventType.KeyDown) move()
            true
        },
        onClick
    )
}

/** Rebuilds the episode's audio and subtitle options from the player's current tracks. */
internal fun refreshSeriesTracks(
    audioTracks: MutableState<List<SeriesTrackOption>>,
    subtitleTracks: MutableState<List<SeriesTrackOption>>,
    tracks: Tracks
) {
    audioTracks.value = trackOptions(tracks, C.TRACK_TYPE_AUDIO, ::SeriesTrackOption)
    subtitleTracks.value = trackOptions(tracks, C.TRACK_TYPE_TEXT, ::SeriesTrackOption)
}
