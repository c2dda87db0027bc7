/*
 * Shows the movie poster grid and moves TV-remote focus onto the right poster as the list, the
 * entry request, the restore request or a pending index changes. Four launched effects share one
 * pattern: on a touch device they only call onRestoreFocusHandled; otherwise they find a target
 * index, align its row in a five-column grid, then ask that poster's FocusRequester for focus.
 * Request ids and flags are marked handled only after focus succeeds, so a failed try runs again
 * on the next key change. The grid content gets the requester map, the current index and a focus
 * callback that feeds the pending-index effect.
 */
package com.brariren.player

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Poster grid of the movies screen. Keeps focus and scroll position in step with the movie list
// and the entry, restore and pending focus requests.
@Composable
private fun MoviePosterGrid(
    gridState: LazyGridState,
    movies: List<XtreamMovie>,
    initialFocusMovieId: Int?,
    entryFocusRequestId: Int,
    entryFocusMovieId: Int?,
    restoreFocusRequestId: Int,
    showContinueProgress: Boolean,
    posterOnlyMode: Boolean,
    headerTitle: String,
    headerCount: Int,
    interactionEnabled: Boolean,
    onPosterFocused: (XtreamMovie) -> Unit,
    onRestoreFocusHandled: () -> Unit,
    onReturnToCategories: () -> Unit,
    onMovieSelected: (XtreamMovie) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context only, so the touch check is not repeated on every recomposition.
    val touchDevice = remember(context) { isTouchPlaybackDevice(context) }
    // Keyed on movies, so the last touched id is dropped whenever a new list arrives.
    val lastTouchedMovieId = remember(movies) { mutableStateOf<Int?>(null) }

    // Starting index comes from initialFocusMovieId; an absent or unknown id makes indexOfFirst
    // give -1, which takeIf rejects, so the grid starts at 0.
    val currentPosterIndex = remember(movies, initialFocusMovieId) {
        mutableStateOf(
            (initialFocusMovieId?.let { id -> movies.indexOfFirst { it.streamId == id } } ?: -1)
                .takeIf { it >= 0 } ?: 0
        )
    }

    // Requesters are keyed by poster index, and the map is rebuilt with the list so an index never
    // points at a poster from an old list.
    val posterFocusRequesters = remember(movies) { mutableMapOf<Int, FocusRequester>() }
    // Both handled ids are remembered without keys, so a request id survives list changes and is
    // acted on at most once after it succeeds.
    val handledRestoreFocusRequestId = remember { mutableStateOf(0) }
    val handledEntryFocusRequestId = remember { mutableStateOf(0) }

    LaunchedEffect(entryFocusRequestId, entryFocusMovieId, movies, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // Request ids of 0 or below mean no entry request.
        if (!interactionEnabled || entryFocusRequestId <= 0) return@LaunchedEffect
        if (entryFocusRequestId == handledEntryFocusRequestId.value) {
            return@LaunchedEffect
        }

        if (movies.isEmpty()) return@LaunchedEffect

        // An entry movie missing from the list falls back to the first poster, e.g. an id not
        // found gives -1 and then index 0.
        val targetIndex =
            (entryFocusMovieId?.let { id -> movies.indexOfFirst { it.streamId == id } } ?: -1)
                .takeIf { it >= 0 }
                ?: 0

        gridState.alignPosterRow(targetIndex, 5)

        // The id is stored only on success; after a failure the effect tries again when movies or
        // interactionEnabled change.
        val success = requestMovieFocusReliably(posterFocusRequester(posterFocusRequesters, targetIndex))
        if (success) {
            handledEntryFocusRequestId.value = entryFocusRequestId
        }
    }

    LaunchedEffect(restoreFocusRequestId, initialFocusMovieId, movies, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        if (!interactionEnabled || restoreFocusRequestId <= 0) return@LaunchedEffect
        if (restoreFocusRequestId == handledRestoreFocusRequestId.value) {
            return@LaunchedEffect
        }

        // Unlike the entry effect, a restore needs a movie id to aim at.
        if (initialFocusMovieId == null || movies.isEmpty()) return@LaunchedEffect

        // Falls back to the first poster when the movie is no longer in the list.
        val exactRestoreIndex = movies.indexOfFirst { it.streamId == initialFocusMovieId }
        val focusedIndex = if (exactRestoreIndex >= 0) exactRestoreIndex else 0

        if (focusedIndex < 0) return@LaunchedEffect

        gridState.alignPosterRow(focusedIndex, 5)

        val success = requestMovieFocusReliably(posterFocusRequester(posterFocusRequesters, focusedIndex))
        if (success) {
            handledRestoreFocusRequestId.value = restoreFocusRequestId
            // The caller is told only once focus actually landed.
            onRestoreFocusHandled()
        }
    }

    // Reset whenever the list or the restore id changes, so each new pair gets one silent restore
    // try.
    val handledRestoreDone = remember(movies, initialFocusMovieId) { mutableStateOf(false) }

    val pendingFocusIndex = remember(movies) { mutableStateOf<Int?>(null) }
    // Reading the value during composition makes it a key of the next effect, so setting an index
    // relaunches it.
    val pendingIndex = pendingFocusIndex.value

    LaunchedEffect(pendingIndex, movies, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        if (!interactionEnabled) return@LaunchedEffect
        val targetIndex = pendingFocusIndex.value ?: return@LaunchedEffect
        // Indices past the end of a shorter list are dropped rather than retried.
        if (targetIndex !in movies.indices) {
            pendingFocusIndex.value = null
            return@LaunchedEffect
        }

        // Smooth scrolling here, unlike the instant alignment used by the entry and restore
        // effects.
        gridState.alignPosterRow(
            focusedIndex = targetIndex,
            columns = 5,
            smoothScroll = true
        )

        requestMovieFocusReliably(posterFocusRequester(posterFocusRequesters, targetIndex))

        // Cleared even if focus failed, so one pending index gets one attempt.
        pendingFocusIndex.value = null
    }

    LaunchedEffect(movies, initialFocusMovieId, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // Runs only when no explicit restore request exists; restoreFocusRequestId is read but is
        // not a key, so a change to it alone does not relaunch this effect.
        if (!interactionEnabled || restoreFocusRequestId > 0) return@LaunchedEffect
        if (handledRestoreDone.value) return@LaunchedEffect

        if (initialFocusMovieId == null) return@LaunchedEffect

        val restoredIndex = movies.indexOfFirst { it.streamId == initialFocusMovieId }
        // No fallback to index 0 here: an unknown id leaves focus alone.
        if (restoredIndex < 0) return@LaunchedEffect

        gridState.alignPosterRow(restoredIndex, 5)

        val success = requestMovieFocusReliably(posterFocusRequester(posterFocusRequesters, restoredIndex))
        // Storing the result lets a failed restore run again on the next key change.
        handledRestoreDone.value = success
    }

    // Remembered with its inputs so posterGridContent gets a stable callback; it passes
    // pendingFocusIndex on, which is the state the pending-focus effect watches.
    val requestPosterFocus: (Int) -> Unit =
        remember(movies, interactionEnabled, gridState, posterFocusRequesters, pendingFocusIndex) {
            { targetIndex ->
                requestPosterFocusAt(
                    interactionEnabled = interactionEnabled,
                    movies = movies,
                    gridState = gridState,
                    posterFocusRequesters = posterFocusRequesters,
                    pendingFocusIndex = pendingFocusIndex,
                    targetIndex = targetIndex
                )
            }
        }

    // Side and bottom padding with clipToBounds keep scrolled posters from drawing outside the
    // viewport.
    PosterGridViewport(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            .clipToBounds()
    ) { scope ->
        posterGridContent(
            touchDevice = touchDevice,
            posterOnlyMode = posterOnlyMode,
            gridState = gridState,
            movies = movies,
            showContinueProgress = showContinueProgress,
            posterFocusRequesters = posterFocusRequesters,
            interactionEnabled = interactionEnabled,
            currentPosterIndex = currentPosterIndex,
            onPosterFocused = onPosterFocused,
            requestPosterFocus = requestPosterFocus,
            onReturnToCategories = onReturnToCategories,
            lastTouchedMovieId = lastTouchedMovieId,
            onMovieSelected = onMovieSelected,
            headerTitle = headerTitle,
            headerCount = headerCount,
            scope = scope
        )
    }
}
