/*
 * Builds the D-pad driven category column of a TV browse screen and moves focus between its rows.
 * addCategoryItems emits one text row per category and records the focused row's id in a shared
 * MutableState, which also drives its bold style. Up and Down keys go to a requestCategoryFocusAt
 * callback, meant to reach the CoroutineScope helper, which scrolls the lazy list when needed and
 * retries focus over several frames. restoreSelectedCategoryFocus brings the selected category
 * back on screen and focuses it. The small read and write helpers are the only access to the
 * shared focus flags.
 */
package com.brariren.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readInitialCategoryFocusHandled(
    state: MutableState<Boolean>
): Boolean = state.value

private fun writeInitialCategoryFocusHandled(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFocusedCategoryId(
    state: MutableState<String?>
): String? = state.value

private fun writeFocusedCategoryId(
    state: MutableState<String?>,
    value: String?
) {
    state.value = value
}

private fun readLastCenteredCategoryId(
    state: MutableState<String?>
): String? = state.value

private fun writeLastCenteredCategoryId(
    state: MutableState<String?>,
    value: String?
) {
    state.value = value
}

// Focuses the category at targetIndex directly when its row is on screen; otherwise scrolls to it first.
private fun CoroutineScope.requestCategoryFocusAt(
    targetIndex: Int,
    enabled: Boolean,
    categories: List<TvBrowseCategory>,
    categoryRequesters: Map<String, FocusRequester>,
    listState: LazyListState
) {
    // Out-of-range targets are dropped here, such as -1 from Up on the first row or
    // categories.size from Down on the last.
    if (!enabled || targetIndex !in categories.indices) return
    val targetCategoryId = categories[targetIndex].id
    val requester = categoryRequesters[targetCategoryId]
    // Visibility comes from the last layout pass, so a row that has not yet been laid out takes
    // the scroll path.
    val itemVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }

    if (itemVisible) {
        // requestFocus throws when the requester is not attached to a composed node, so both a
        // failure and an exception count as false.
        val directFocused = runCatching {
            requester?.requestFocus() == true
        }.getOrDefault(false)
        if (!directFocused) {
            launch {
                // A visible row may still be mid-layout, so up to three later frames each get one
                // more attempt, stopping at the first success.
                repeat(3) {
                    withFrameNanos { }
                    if (requester != null && runCatching { requester.requestFocus() == true }.getOrDefault(false)) {
                        return@launch
                    }
                }
            }
        }
        return
    }

    launch {
        // After the jump, the target row is composed only on a later frame, so each focus attempt
        // waits for a frame first.
        listState.scrollToItem(targetIndex)
        var focused = false
        repeat(5) {
            withFrameNanos { }
            if (requester != null) {
                focused = runCatching {
                    requester.requestFocus() == true
                }.getOrDefault(false)
            }
            if (focused) return@launch
        }
        // With these two extra rounds the target gets up to seven attempts, one per frame; after
        // that the coroutine ends without focusing anything.
        repeat(2) {
            withFrameNanos { }
            if (requester != null && runCatching { requester.requestFocus() == true }.getOrDefault(false)) {
                return@launch
            }
        }
    }
}

private suspend fun restoreSelectedCategoryFocus(
    enabled: Boolean,
    selectedCategory: TvBrowseCategory?,
    categories: List<TvBrowseCategory>,
    categoryRequesters: Map<String, FocusRequester>,
    listState: LazyListState
): Boolean {
    // When enabled is true, nothing is scrolled or focused and the result is true. A false result
    // means there is no selection or the selected id is no longer in categories.
    if (enabled) return true
    val selectedId = selectedCategory?.id ?: return false
    val selectedIndex = categories.indexOfFirst { it.id == selectedId }
    if (selectedIndex < 0) return false

    // Only scroll when the selected row is not already on screen.
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == selectedIndex }) {
        listState.scrollToItem(selectedIndex)
    }
    val requester = categoryRequesters[selectedId]
    // The outcome is whatever requestTvShowFocusReliably reports for this requester, which is null
    // when the map lacks the selected id.
    return requestTvShowFocusReliably(requester)
}

@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.addCategoryItems(
    categories: List<TvBrowseCategory>,
    textScale: Float,
    selectedCategory: TvBrowseCategory?,
    categoryRequesters: Map<String, FocusRequester>,
    enabled: Boolean,
    isCategoryRestricted: (TvBrowseCategory) -> Boolean,
    onCategoryLongPress: (TvBrowseCategory, Int, Boolean, Boolean) -> Unit,
    focusedCategoryIdState: MutableState<String?>,
    onCategoryFocused: (TvBrowseCategory) -> Unit,
    requestCategoryFocusAt: (Int) -> Unit,
    unlockedRestrictedCategoryId: String?,
    onCategoryActivated: (TvBrowseCategory) -> Unit,
    onCategoryLeft: () -> Unit,
    onRestrictedCategoryUnlockRequested: (TvBrowseCategory) -> Unit
) {
    // Keys are category ids, so they must be unique, because the lazy list rejects duplicate keys.
    items(
        items = categories,
        key = { category -> category.id }
    ) { category ->
        val index = categories.indexOf(category)
        val restricted = isCategoryRestricted(category)
        // A category counts as unlocked only when it is restricted and its id matches
        // unlockedRestrictedCategoryId, so at most one category is unlocked at a time.
        val unlocked = restricted && category.id == unlockedRestrictedCategoryId
        val selected = category.id == selectedCategory?.id
        // Bold marks either the selected row or the focused row, so two rows can be bold while
        // focus is away from the selection.
        val categoryHasFocus = category.id == readFocusedCategoryId(focusedCategoryIdState)
        val requester = categoryRequesters[category.id]
        BasicText(
            text = category.title,
            style = TextStyle(
                fontSize = 16.sp * textScale,
                fontWeight = if (selected || categoryHasFocus) FontWeight.Bold else FontWeight.Normal
            ),
            modifier = Modifier
                .fillParentMaxWidth()
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                .onFocusChanged { state ->
                    if (state.isFocused) {
                        // Losing focus clears nothing here, so the stored id stays until another
                        // row gains focus.
                        writeFocusedCategoryId(focusedCategoryIdState, category.id)
                        onCategoryFocused(category)
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (!enabled || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown events act, so one press moves focus once. Up and Down are
                    // consumed even at the list ends, where requestCategoryFocusAt ignores the
                    // out-of-range index, so focus stays on the edge row.
                    when (event.key) {
                        Key.DirectionLeft -> {
                            onCategoryLeft()
                            true
                        }

                        Key.DirectionUp -> {
                            requestCategoryFocusAt(index - 1)
                            true
                        }

                        Key.DirectionDown -> {
                            requestCategoryFocusAt(index + 1)
                            true
                        }

                        else -> false
                    }
                }
                .combinedClickable(
                    enabled = enabled,
                    onLongClick = {
                        onCategoryLongPress(category, index, restricted, unlocked)
                    },
                    onClick = {
                        // Locked categories ask for an unlock before opening.
                        if (restricted && !unlocked) {
                            onRestrictedCategoryUnlockRequested(category)
                        } else {
                            onCategoryActivated(category)
                        }
                    }
                )
        )
    }
}
