/*
 * Coroutine block that scrolls the lazy list to a category index and then requests focus on it.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class ScrollAndFocusCategoryRequest(
    private val listState: LazyListState,
    private val targetIndex: Int,
    private val requester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Scrolling first brings the item into the composed range, since a lazy list has no node
        // for off-screen items.
        listState.scrollToItem(targetIndex)
        requestTvShowFocusReliably(requester)
    }
}
