/*
 * Wraps the poster grid's Compose MutableState holders in plain read and write functions, one per
 * value. Focus requesters are created lazily for each poster index and cached in a map the caller
 * owns. When the focus target changes, the poster is either focused at once or its index is stored
 * as pending for a later pass.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

// State readers and writers for the movie poster grid, the focus requester lookup,
// and the callback that focuses a poster once its target index is visible.

private fun readLastTouchedMovieId(lastTouchedMovieIdState: MutableState<Int?>): Int? = lastTouchedMovieIdState.value

private fun writeLastTouchedMovieId(lastTouchedMovieIdState: MutableState<Int?>, value: Int?) {
    lastTouchedMovieIdState.value = value
}

private fun readCurrentPosterIndex(currentPosterIndexState: MutableState<Int>): Int = currentPosterIndexState.value

private fun writeCurrentPosterIndex(currentPosterIndexState: MutableState<Int>, value: Int) {
    currentPosterIndexState.value = value
}

/**
 * getOrPut adds a new FocusRequester the first time an index is looked up, so the same index
 * always returns the same requester. The map never shrinks here.
 */
private fun moviePosterFocusRequester(
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    index: Int,
): FocusRequester = posterFocusRequesters.getOrPut(index) { FocusRequester() }

private fun readHandledRestoreFocusRequestId(stateHolder: MutableState<Int>): Int = stateHolder.value

private fun writeHandledRestoreFocusRequestId(stateHolder: MutableState<Int>, value: Int) {
    stateHolder.value = value
}

private fun readHandledEntryFocusRequestId(stateHolder: MutableState<Int>): Int = stateHolder.value

private fun writeHandledEntryFocusRequestId(stateHolder: MutableState<Int>, value: Int) {
    stateHolder.value = value
}

private fun readRestoreDone(restoreDoneState: MutableState<Boolean>): Boolean = restoreDoneState.value

private fun writeRestoreDone(restoreDoneState: MutableState<Boolean>, value: Boolean) {
    restoreDoneState.value = value
}

private fun readPendingFocusIndex(pendingFocusIndexState: MutableState<Int?>): Int? = pendingFocusIndexState.value

private fun writePendingFocusIndex(pendingFocusIndexState: MutableState<Int?>, value: Int?) {
    pendingFocusIndexState.value = value
}

// Focuses the target poster right away when it is fully on screen; otherwise it is
// remembered as pending so it can be focused after scrolling.
private fun onPosterTargetIndexChanged(
    interactionEnabled: Boolean,
    movies: List<*>,
    gridState: LazyGridState,
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    pendingFocusIndexState: MutableState<Int?>,
    targetIndex: Int,
) {
    // A disabled grid or an index outside movies (for example 12 when there are 12 movies) returns
    // early and leaves the pending state unchanged.
    if (!interactionEnabled || targetIndex < 0 || targetIndex >= movies.size) return
    val layoutInfo = gridState.layoutInfo
    // The poster counts as visible only if it is listed and both its top and bottom edges lie
    // inside the viewport; a poster cut off at either edge does not count.
    val targetVisible = layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
        && layoutInfo.visibleItemsInfo.find { it.index == targetIndex }?.let { targetVisibleItem ->
            targetVisibleItem.offset.y >= layoutInfo.viewportStartOffset &&
                targetVisibleItem.offset.y + targetVisibleItem.size.height <= layoutInfo.viewportEndOffset
        } == true
    // requestFocus is attempted only when the poster is fully visible and needsPosterRowScroll
    // returns false.
    if (!targetVisible || needsPosterRowScroll(gridState, targetIndex, 5)) {
        writePendingFocusIndex(pendingFocusIndexState, targetIndex)
        return
    }
    // getOrDefault turns a thrown exception into false, so a failed focus attempt also stores the
    // index as pending.
    val didFocus = runCatching {
        moviePosterFocusRequester(posterFocusRequesters, targetIndex).requestFocus()
    }.getOrDefault(false)
    if (!didFocus) {
        writePendingFocusIndex(pendingFocusIndexState, targetIndex)
    }
}
