/*
 * Binds two MutableState holders into a no-argument function object. Each invoke passes them in
 * field order to BrariRenAppCallbacks.onMovieCategoryFocusEntered and returns its result. The
 * holders are kept by reference, so every call works on the same two state objects as any other
 * code holding them.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MovieCategoryFocusEnteredCallback(
    movieBrowseFocusTarget: MutableState<*>,
    rootRailHasFocus: MutableState<*>
) : () -> Any? {
    @JvmField val movieBrowseFocusTarget: MutableState<*> = movieBrowseFocusTarget
    @JvmField val rootRailHasFocus: MutableState<*> = rootRailHasFocus

    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onMovieCategoryFocusEntered(movieBrowseFocusTarget, rootRailHasFocus)
    }

    companion object {
        @JvmStatic
        fun create(
            movieBrowseFocusTarget: MutableState<*>,
            rootRailHasFocus: MutableState<*>
        ): MovieCategoryFocusEnteredCallback {
            return MovieCategoryFocusEnteredCallback(movieBrowseFocusTarget, rootRailHasFocus)
        }
    }
}
