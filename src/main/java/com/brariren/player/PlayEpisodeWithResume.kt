/*
 * Starts an episode at once or defers it with a resume position. Saved progress for the episode is
 * read first. If that progress allows resuming, the episode, the series id and the saved position
 * go into the pending states, and nothing plays yet. Otherwise playback starts at zero through
 * startEpisodePlayback, which receives all the shared states, and the saved progress is then
 * deleted.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

data class PlayEpisodeWithResume(
    private val context: Context,
    private val seriesId: Int,
    private val episode: SeriesEpisodePlayback,
    private val pendingEpisodeStart: MutableState<SeriesEpisodePlayback?>,
    private val pendingEpisodeSeriesId: MutableState<Int?>,
    private val pendingEpisodeResumePosition: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val selectedSeriesInitialSeasonNumber: MutableState<Int?>,
    private val selectedSeriesInitialEpisodeNumber: MutableState<Int?>,
    private val selectedSeriesEpisode: MutableState<SeriesEpisodePlayback?>,
    private val player: MutableState<ExoPlayer?>,
    private val selectedSeriesFromRestrictedCategory: MutableState<Boolean>,
    private val selectedSeries: MutableState<XtreamSeries?>,
    private val recentSeriesIds: MutableState<List<Int>>,
    private val isSeriesEpisodePlaying: MutableState<Boolean>
) {
    suspend operator fun invoke(): Unit {
        // A failed lookup is treated as "no saved progress"
        val storedEpisode = try {
            PlaylistSettings.getEpisodeProgress(
                context,
                seriesId,
                episode.seasonNumber,
                episode.episodeNumber
            )
        } catch (e: Exception) {
            null
        }
        // canResume is called on a nullable receiver, so both missing progress and a failed lookup
        // reach it here.
        if (storedEpisode.canResume()) {
            pendingEpisodeStart.value = episode
            pendingEpisodeSeriesId.value = seriesId
            // If storedEpisode is null in this branch, the position falls back to 0L.
            pendingEpisodeResumePosition.value = storedEpisode?.positionMs ?: 0L
        } else {
            // The 0L argument starts the episode from the beginning, ignoring any stored position.
            startEpisodePlayback(
                scope,
                selectedSeriesInitialSeasonNumber,
                selectedSeriesInitialEpisodeNumber,
                selectedSeriesEpisode,
                player,
                selectedSeriesFromRestrictedCategory,
                selectedSeries,
                context,
                recentSeriesIds,
                pendingEpisodeStart,
                pendingEpisodeSeriesId,
                pendingEpisodeResumePosition,
                isSeriesEpisodePlaying,
                episode,
                seriesId,
                0L
            )
            // Progress is cleared only after playback has been started, and any exception is
            // ignored, so a failed delete never stops invoke from finishing.
            try {
                PlaylistSettings.clearEpisodeProgress(
                    context,
                    seriesId,
                    episode.seasonNumber,
                    episode.episodeNumber
                )
            } catch (e: Exception) {
            }
        }
    }
}
