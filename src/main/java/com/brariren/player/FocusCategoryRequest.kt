/*
 * Coroutine block that requests TV focus through the category's FocusRequester; the scope argument
 * is unused.
 */
package com.brariren.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FocusCategoryRequest(
    private val requester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requestTvShowFocusReliably(requester)
    }
}
