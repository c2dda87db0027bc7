/*
 * Moves input focus to whatever element the given requester is attached to.
 */
package com.brariren.player

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFullScreenFocus(fullScreenFocusRequester: FocusRequester) {
    fullScreenFocusRequester.requestFocus()
}
