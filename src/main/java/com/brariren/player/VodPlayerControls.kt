/*
 * Pieces shared by the movie and episode players (revealOverlay also serves the live player): the
 * overlay reveal, the shuttle stop, the resume rule for saved progress, the transport (play/pause,
 * rewind and fast forward through the shuttle, media keys), the stall retry loop, the track lists
 * read from Media3 Tracks, and the overlay with title, position, duration and transport row.
 */
package com.brariren.player

import android.os.SystemClock
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlinx.coroutines.delay

/** Shows the overlay and bumps the activity id, so the idle timers keyed on it start again. */
fun revealOverlay(showOverlay: MutableState<Boolean>, overlayActivityId: MutableState<Int>) {
    showOverlay.value = true
    overlayActivityId.value = overlayActivityId.value + 1
}

/** Ends a shuttle: no direction and no speed, which also ends the seek loop keyed on them. */
fun stopShuttle(shuttleDirection: MutableState<Int>, shuttleSpeed: MutableState<Int>) {
    shuttleDirection.value = 0
    shuttleSpeed.value = 0
}

/**
 * Saved progress is offered for resuming from the 30 seconds the stores keep, and until 95% of a
 * known duration, where the progress reporters count playback as completed.
 */
internal fun SavedPlaybackProgress?.canResume(): Boolean =
    this != null && positionMs >= 30_000L && (durationMs <= 0L || positionMs < durationMs * 95L / 100L)

/**
 * Reports the position at once unless completion was already reported; used when the player
 * leaves composition. A position of zero has nothing to keep.
 */
fun saveProgressNow(
    player: ExoPlayer,
    onProgressChanged: (Long, Long) -> Unit,
    completionReported: MutableState<Boolean>
) {
    if (completionReported.value) return
    val position = player.currentPosition.coerceAtLeast(0L)
    if (position > 0L) onProgressChanged(position, player.duration.takeIf { it > 0L } ?: 0L)
}

/** The episode player's name for [saveProgressNow]. */
internal fun saveSeriesProgressNow(player: ExoPlayer, onProgressChanged: (Long, Long) -> Unit, completionReported: MutableState<Boolean>) =
    saveProgressNow(player, onProgressChanged, completionReported)

/**
 * Play/pause and the shuttle. Rewind or fast forward pauses the player and starts the shuttle at
 * speed 1; pressing the same direction again steps the speed to 5 and then 10. Play stops a running
 * shuttle and resumes playback.
 */
internal class VodTransport(
    private val player: ExoPlayer,
    private val shuttleDirection: MutableState<Int>,
    private val shuttleSpeed: MutableState<Int>,
    private val onBack: () -> Unit
) {
    fun playPause() {
        if (shuttleDirection.value != 0) {
            stopShuttle(shuttleDirection, shuttleSpeed)
            player.play()
        } else if (player.playWhenReady) {
            player.pause()
        } else {
            player.play()
        }
    }

    fun shuttle(direction: Int) {
        player.pause()
        if (shuttleDirection.value == direction) {
            shuttleSpeed.value = if (shuttleSpeed.value == 1) 5 else 10
        } else {
            shuttleDirection.value = direction
            shuttleSpeed.value = 1
        }
    }

    /** The media keys MainActivity hands to PlayerRemoteControlBridge; volume keys pass on. */
    fun remoteKey(keyCode: Int): Boolean {
        when (keyCode) {
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> playPause()
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY -> if (!player.playWhenReady || shuttleDirection.value != 0) playPause()
            AndroidKeyEvent.KEYCODE_MEDIA_PAUSE -> player.pause()
            AndroidKeyEvent.KEYCODE_MEDIA_REWIND -> shuttle(-1)
            AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> shuttle(1)
            AndroidKeyEvent.KEYCODE_MEDIA_STOP -> onBack()
            else -> return false
        }
        return true
    }
}

/**
 * Samples the retry controller every second while the player should be playing, and loads the
 * stream again (stop, then prepare at the same position) when it asks for an attempt.
 */
internal suspend fun retryStalledPlayback(
    player: ExoPlayer,
    showError: MutableState<Boolean>,
    shuttleDirection: MutableState<Int>,
    retryStatus: MutableState<String?>
) {
    val retry = PlaybackRetryController(SystemClock.elapsedRealtime())
    while (true) {
        delay(1_000L)
        val eligible = !showError.value && player.playWhenReady && shuttleDirection.value == 0 &&
            player.playbackState != Player.STATE_ENDED
        if (retry.sample(SystemClock.elapsedRealtime(), eligible, player.isPlaying) != null) {
            player.stop()
            player.prepare()
        }
        retryStatus.value = retry.status
    }
}

/**
 * Lists the tracks of one type as options: the format's label, else its language's display name,
 * else "Track n".
 */
internal fun <T> trackOptions(
    tracks: Tracks,
    trackType: Int,
    option: (Tracks.Group, Int, String, String, Boolean) -> T
): List<T> {
    var number = 0
    return tracks.groups.filter { it.type == trackType }.flatMap { group ->
        (0 until group.length).map { index ->
            val format = group.getTrackFormat(index)
            val language = format.language.orEmpty()
            number += 1
            val label = format.label?.takeIf { it.isNotBlank() }
                ?: language.takeIf { it.isNotBlank() && it != "und" }
                    ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH).ifBlank { it } }
                ?: "Track $number"
            option(group, index, label, language, group.isTrackSelected(index))
        }
    }
}

/** One row of a menu list; the colours follow focus and the selected mark. */
@Composable
internal fun VodMenuRow(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val palette = BrarirenThemeState.palette
    Text(
        text = (if (selected) "✓  " else "    ") + label,
        color = if (focused) palette.focusText else palette.primaryText,
        fontSize = 15.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) palette.focusSurface else Color.Transparent, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    )
}

/** A text button of the overlay's rows. */
@Composable
internal fun VodOverlayButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    val palette = BrarirenThemeState.palette
    Text(
        text = label,
        color = if (focused) palette.focusText else palette.primaryText,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) palette.focusSurface else Color(0xFF292D31), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * The bottom overlay: title, position and duration with a progress bar, the transport row
 * (rewind, play or pause, fast forward, with the shuttle speed) and the menu buttons.
 */
@Composable
internal fun VodPlayerOverlay(
    title: String,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    shuttleDirection: Int,
    shuttleSpeed: Int,
    retryStatus: String?,
    playFocusRequester: FocusRequester,
    transport: VodTransport,
    menus: List<Pair<String, () -> Unit>>,
    modifier: Modifier = Modifier
) {
    val palette = BrarirenThemeState.palette
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xCC000000))
            .border(1.dp, palette.border.copy(alpha = 0.4f))
            .padding(horizontal = 32.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, color = palette.primaryText, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(formatResumePosition(positionMs), color = palette.primaryText, fontSize = 14.sp)
            Text(if (durationMs > 0L) formatResumePosition(durationMs) else "--:--", color = palette.secondaryText, fontSize = 14.sp)
            if (shuttleDirection != 0) {
                Text((if (shuttleDirection < 0) "◀◀ " else "▶▶ ") + "${shuttleSpeed}x", color = palette.accent, fontSize = 14.sp)
            }
            retryStatus?.let { Text(it, color = palette.accent, fontSize = 14.sp) }
        }
        LinearProgressIndicator(
            progress = { if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth(),
            color = palette.accent
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MoviePrimeTransportKind.entries
                .filterNot { it == if (isPlaying && shuttleDirection == 0) MoviePrimeTransportKind.PLAY else MoviePrimeTransportKind.PAUSE }
                .forEach { kind ->
                    when (kind) {
                        MoviePrimeTransportKind.REWIND -> VodOverlayButton("Rewind", { transport.shuttle(-1) })
                        MoviePrimeTransportKind.FORWARD -> VodOverlayButton("Forward", { transport.shuttle(1) })
                        else -> VodOverlayButton(
                            if (kind == MoviePrimeTransportKind.PLAY) "Play" else "Pause",
                            transport::playPause,
                            Modifier.focusRequester(playFocusRequester)
                        )
                    }
                }
            menus.forEach { (label, open) -> VodOverlayButton(label, open) }
        }
    }
}
