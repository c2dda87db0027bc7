/*
 * Supports a TV poster grid by tracking poster availability, estimating whether the grid
 * overflows, and steering focus to posters. Focus bookkeeping lives in `MutableState` values
 * reached through small read/write helpers. `tryFocusPosterAt` either focuses a poster at once or
 * records it in `pendingFocusIndex` so focus can be applied later. Focus requesters are created
 * lazily per index and kept in the entry runtime state maps.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.ui.focus.FocusRequester

@Stable
private class PosterAvailabilityCache(
    private val capacity: Int = 96,
) {
    /**
     * Access order is on, so every get or put moves a key to the end and the first entry is always
     * the least recently used.
     */
    private val availabilityByKey = LinkedHashMap<String, Boolean>(capacity, 0.75f, true)

    fun get(key: String): Boolean? = availabilityByKey[key]

    fun put(key: String, isAvailable: Boolean) {
        availabilityByKey[key] = isAvailable
        // Evicts from the front until the size fits; with capacity 96, the 97th distinct key drops
        // the least recently touched one.
        while (availabilityByKey.size > capacity) {
            val oldestKey = availabilityByKey.entries.firstOrNull()?.key ?: break
            availabilityByKey.remove(oldestKey)
        }
    }
}

private fun hasVerticalPosterOverflow(
    gridState: LazyGridState?,
    series: List<org.json.JSONObject>
): Boolean {
    // Without a grid state there is no layout to measure, so more than six series counts as
    // overflow.
    val layoutInfo = gridState?.layoutInfo ?: return series.size > 6
    val visibleItems = layoutInfo.visibleItemsInfo
    if (visibleItems.isEmpty()) return false

    // Bottom edge in pixels of item 0, or null when item 0 is not laid out.
    val firstVisibleBottom = visibleItems.firstOrNull { it.index == 0 }?.let { firstVisible ->
        firstVisible.offset.y + firstVisible.size.height
    }

    // When item 0 has scrolled away, overflow means the lowest visible item reaches past the
    // viewport end.
    if (firstVisibleBottom == null) {
        val lastVisibleBottom = visibleItems.maxOfOrNull { it.offset.y + it.size.height } ?: return false
        return lastVisibleBottom > layoutInfo.viewportEndOffset
    }

    // Treats the space below item 0, plus 8, as a row height; for viewport end 1000 and bottom 300
    // this gives 708.
    val estimatedRowHeight = (layoutInfo.viewportEndOffset - firstVisibleBottom + 8).coerceAtLeast(0)
    if (estimatedRowHeight <= 0) return series.size > 6

    // Continuing the example, ceil((1000 + 708) / (300 + 708)) = ceil(1.69) = 2 items per column.
    val estimatedItemsPerColumn = kotlin.math.ceil(
        (layoutInfo.viewportEndOffset + estimatedRowHeight).toDouble() /
            (firstVisibleBottom + estimatedRowHeight).toDouble()
    ).toInt().coerceAtLeast(1)
    // Uses at least the highest visible index + 1, in case the total count is lower.
    val totalSlots = layoutInfo.totalItemsCount.coerceAtLeast(layoutInfo.visibleItemsInfo.maxOfOrNull { it.index + 1 } ?: 0)
    // Ceiling division: 13 slots at 2 per column gives 7 columns, which is compared against
    // `POSTER_GRID_COLUMNS`.
    return ((totalSlots + estimatedItemsPerColumn - 1) / estimatedItemsPerColumn) > POSTER_GRID_COLUMNS
}

private fun readLastTouchedSeriesId(state: MutableState<Int?>): Int? = state.value

private fun writeLastTouchedSeriesId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun readCurrentPosterIndex(state: MutableState<Int>): Int = state.value

private fun writeCurrentPosterIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * `getOrPut` makes each index keep the same requester across calls.
 */
private fun posterFocusRequester(
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    index: Int,
) = posterFocusRequesters.getOrPut(index) { FocusRequester() }

private fun readHandledRestoreFocusRequestId(state: MutableState<Int>): Int = state.value

private fun writeHandledRestoreFocusRequestId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readHandledEntryFocusRequestId(state: MutableState<Int>): Int = state.value

private fun writeHandledEntryFocusRequestId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRestoreDone(state: MutableState<Boolean>): Boolean = state.value

private fun writeRestoreDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingFocusIndex(state: MutableState<Int?>): Int? = state.value

private fun writePendingFocusIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

// Focuses the poster right away when it is fully on screen; otherwise remembers it so focus can follow after scrolling.
private fun tryFocusPosterAt(
    interactionEnabled: Boolean,
    series: List<org.json.JSONObject>,
    gridState: LazyGridState,
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    pendingFocusIndex: MutableState<Int?>,
    targetIndex: Int,
) {
    // A disabled or out-of-range target is ignored and leaves any pending index unchanged.
    if (!interactionEnabled || targetIndex !in series.indices) return
    val layoutInfo = gridState.layoutInfo
    val targetVisible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetIndex }
    val fullyVisible = targetVisible != null &&
        targetVisible.offset.y >= layoutInfo.viewportStartOffset &&
        (targetVisible.offset.y + targetVisible.size.height) <= layoutInfo.viewportEndOffset
    if (!fullyVisible || needsPosterRowScroll(gridState, targetIndex, 5)) {
        pendingFocusIndex.value = targetIndex
        return
    }
    // A thrown `requestFocus` is treated as a refusal, so the target is kept pending.
    val requested = runCatching { posterFocusRequester(posterFocusRequesters, targetIndex).requestFocus() }.getOrDefault(false)
    if (!requested) {
        pendingFocusIndex.value = targetIndex
    }
}


private class TvShowsEntryRuntimeState {
    /**
     * Snapshot maps let composition observe requesters being added.
     */
    val posterFocusRequesters = androidx.compose.runtime.snapshots.SnapshotStateMap<Int, FocusRequester>()
    val showRowFocusRequesters = androidx.compose.runtime.snapshots.SnapshotStateMap<String, FocusRequester>()
}
