/*
 * Shows a grid of series posters and steers D-pad focus onto the right poster, with small helpers
 * for the state of a category entry's focus and long press. TvShowPosterGrid keeps its focus
 * bookkeeping in remembered states and runs four LaunchedEffects: entry focus, explicit restore,
 * pending focus moves, and a one-time initial restore. Each effect aligns the target poster's row
 * and asks its FocusRequester for focus. On a touch device every effect only calls
 * onRestoreFocusHandled and stops. Drawing and key handling go to tvShowPosterGridContent inside
 * PosterGridViewport.
 */
package com.brariren.player

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

/**
 * The accessors here only read or write the value of the MutableState they are given, so callers
 * share state through the passed holders.
 */
private fun isCategoryFocused(focused: MutableState<Boolean>): Boolean =
    focused.value

private fun setCategoryFocused(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}

private fun getLongPressJob(longPressJob: MutableState<Job?>): Job? =
    longPressJob.value

private fun setLongPressJob(longPressJob: MutableState<Job?>, value: Job?) {
    longPressJob.value = value
}

private fun isLongPressTriggered(longPressTriggered: MutableState<Boolean>): Boolean =
    longPressTriggered.value

private fun setLongPressTriggered(longPressTriggered: MutableState<Boolean>, value: Boolean) {
    longPressTriggered.value = value
}

private fun onCategoryFocusChanged(
    interactionEnabled: Boolean,
    onFocused: () -> Unit,
    onBlurred: () -> Unit,
    focused: MutableState<Boolean>,
    longPressJob: MutableState<Job?>,
    longPressTriggered: MutableState<Boolean>,
    state: FocusState
) {
    // The focused flag follows the FocusState every time, even when interaction is disabled; only
    // the callbacks depend on interactionEnabled.
    setCategoryFocused(focused, state.isFocused)
    // Gaining focus while interaction is disabled records the flag but does not call onFocused.
    if (state.isFocused && interactionEnabled) onFocused()
    else if (!state.isFocused) {
        // Losing focus aborts any pending long press.
        getLongPressJob(longPressJob)?.cancel()
        // Clearing the job and the triggered flag means the next focus starts with no long press
        // in progress.
        setLongPressJob(longPressJob, null)
        setLongPressTriggered(longPressTriggered, false)
        onBlurred()
    }
}

@Composable
private fun TvShowPosterGrid(
    gridState: LazyGridState,
    series: List<XtreamSeries>,
    initialFocusSeriesId: Int?,
    entryFocusRequestId: Int,
    entryFocusSeriesId: Int?,
    restoreFocusRequestId: Int,
    showContinueProgress: Boolean,
    posterOnlyMode: Boolean,
    headerTitle: String,
    headerCount: Int,
    interactionEnabled: Boolean,
    onPosterFocused: (XtreamSeries) -> Unit,
    onRestoreFocusHandled: () -> Unit,
    onReturnToCategories: () -> Unit,
    onSeriesSelected: (XtreamSeries, Boolean) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context, so the device check runs once per context instead of on every
    // recomposition.
    val touchDevice = remember(context) { context.isTouchPlaybackDevice() }
    val lastTouchedSeriesId = remember(series) { mutableStateOf<Int?>(null) }
    // Starts on the poster whose seriesId matches initialFocusSeriesId; an id that is null or
    // missing falls back to 0, so id 42 at position 3 gives 3 and an unknown id gives 0.
    val currentPosterIndex = remember(series, initialFocusSeriesId) {
        mutableStateOf(
            initialFocusSeriesId
                ?.let { id -> series.indexOfFirst { it.seriesId == id }.takeIf { it >= 0 } }
                ?: 0
        )
    }
    // Requesters are looked up by poster index, so the map is rebuilt whenever series changes and
    // indices from an older list are not reused.
    val posterFocusRequesters = remember(series) { mutableMapOf<Int, FocusRequester>() }
    // Both handled ids are remembered without keys, so they persist across series changes; a
    // request id is honoured only if it is positive and differs from the last one recorded.
    val handledRestoreFocusRequestId = remember { mutableStateOf(0) }
    val handledEntryFocusRequestId = remember { mutableStateOf(0) }

    LaunchedEffect(entryFocusRequestId, entryFocusSeriesId, series, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // A request id already handled or not positive is skipped, so repeated recompositions do
        // not keep stealing focus.
        if (!interactionEnabled || entryFocusRequestId <= 0 || entryFocusRequestId == getHandledEntryFocusRequestId(handledEntryFocusRequestId) || series.isEmpty()) return@LaunchedEffect
        val index = entryFocusSeriesId
            ?.let { id -> series.indexOfFirst { it.seriesId == id }.takeIf { it >= 0 } }
            ?: 0
        // Aligning the row before requesting focus is needed because the poster must be composed
        // for its requester to take focus. For example, index 7 with 5 columns aligns the row
        // holding that poster.
        gridState.alignPosterRow(index, columns = 5)
        val acquired = requestTvShowFocusReliably(posterFocusRequester(posterFocusRequesters, index))
        // The id is recorded only when focus was really acquired, so a failed attempt is tried
        // again when any key changes.
        if (acquired) setHandledEntryFocusRequestId(handledEntryFocusRequestId, entryFocusRequestId)
    }

    LaunchedEffect(restoreFocusRequestId, initialFocusSeriesId, series, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // An explicit restore needs a positive, new request id and a target series id. Unlike
        // entry focus, it reports completion through onRestoreFocusHandled.
        if (!interactionEnabled || restoreFocusRequestId <= 0 || restoreFocusRequestId == getHandledRestoreFocusRequestId(handledRestoreFocusRequestId) || initialFocusSeriesId == null || series.isEmpty()) return@LaunchedEffect
        val index = series.indexOfFirst { it.seriesId == initialFocusSeriesId }.takeIf { it >= 0 } ?: 0
        if (index < 0) return@LaunchedEffect
        gridState.alignPosterRow(index, columns = 5)
        val acquired = requestTvShowFocusReliably(posterFocusRequester(posterFocusRequesters, index))
        if (acquired) {
            setHandledRestoreFocusRequestId(handledRestoreFocusRequestId, restoreFocusRequestId)
            onRestoreFocusHandled()
        }
    }

    // Reset when series or initialFocusSeriesId changes, so a new list or target allows one fresh
    // initial restore.
    val restoreDone = remember(series, initialFocusSeriesId) { mutableStateOf(false) }
    val pendingFocusIndex = remember(series) { mutableStateOf<Int?>(null) }

    // Keyed on the pending index value, so setting a new index restarts this effect and moves
    // focus there.
    LaunchedEffect(getPendingFocusIndex(pendingFocusIndex), series, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        if (!interactionEnabled) return@LaunchedEffect
        val pendingIndex = getPendingFocusIndex(pendingFocusIndex) ?: return@LaunchedEffect
        // An out-of-range index is dropped rather than retried, so a stale request cannot stick
        // around.
        if (pendingIndex < 0 || pendingIndex >= series.size) {
            setPendingFocusIndex(pendingFocusIndex, null)
            return@LaunchedEffect
        }
        // This move animates the scroll, unlike the restore paths.
        gridState.alignPosterRow(pendingIndex, columns = 5, animate = true)
        requestTvShowFocusReliably(posterFocusRequester(posterFocusRequesters, pendingIndex))
        // Cleared after the attempt even if focus was not acquired, so the same index can be set
        // again later and still restart the effect.
        setPendingFocusIndex(pendingFocusIndex, null)
    }

    LaunchedEffect(series, initialFocusSeriesId, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // This path only runs when no explicit restore request exists and no earlier initial
        // restore succeeded.
        if (!interactionEnabled || restoreFocusRequestId > 0 || isRestoreDone(restoreDone) || initialFocusSeriesId == null) return@LaunchedEffect
        val index = series.indexOfFirst { it.seriesId == initialFocusSeriesId }.takeIf { it >= 0 } ?: return@LaunchedEffect
        gridState.alignPosterRow(index, columns = 5)
        // restoreDone takes the result of the focus request, so a failed attempt leaves it false
        // and another try follows when a key changes.
        setRestoreDone(restoreDone, requestTvShowFocusReliably(posterFocusRequester(posterFocusRequesters, index)))
    }

    // Remembered on its inputs, so the content gets a stable lambda until one of them changes.
    // pendingFocusIndex is handed in so the effect keyed on its value can react when it is set.
    val requestPosterFocus: (Int) -> Unit = remember(interactionEnabled, series, gridState, posterFocusRequesters, pendingFocusIndex) {
        { index ->
            requestPosterFocusAt(
                interactionEnabled = interactionEnabled,
                series = series,
                gridState = gridState,
                posterFocusRequesters = posterFocusRequesters,
                pendingFocusIndex = pendingFocusIndex,
                index = index
            )
        }
    }
    PosterGridViewport(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp)
            .clipToBounds()
    ) {
        // scope = this hands the viewport's receiver scope to the content builder.
        tvShowPosterGridContent(
            touchDevice = touchDevice,
            posterOnlyMode = posterOnlyMode,
            gridState = gridState,
            series = series,
            showContinueProgress = showContinueProgress,
            posterFocusRequesters = posterFocusRequesters,
            interactionEnabled = interactionEnabled,
            currentPosterIndex = currentPosterIndex,
            onPosterFocused = onPosterFocused,
            requestPosterFocus = requestPosterFocus,
            onReturnToCategories = onReturnToCategories,
            lastTouchedSeriesId = lastTouchedSeriesId,
            onSeriesSelected = onSeriesSelected,
            headerTitle = headerTitle,
            headerCount = headerCount,
            scope = this
        )
    }
}
