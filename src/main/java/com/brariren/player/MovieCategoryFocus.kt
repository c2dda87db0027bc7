/*
 * Bring a category into focus; the scrolling helper jumps the list first so the target item is
 * composed before focus is requested.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

private suspend fun requestCategoryFocusReliably(requester: FocusRequester) {
    requestMovieFocusReliably(requester)
}

private suspend fun scrollToCategoryAndRequestFocus(
    listState: LazyListState,
    targetIndex: Int,
    requester: FocusRequester
) {
    listState.scrollToItem(targetIndex)
    requestMovieFocusReliably(requester)
}
