/*
 * Binds two MutableState holders into a no-argument function object. Each invoke passes f$0 and
 * then f$1 to BrariRenAppCallbacks.onMovieCategoryFocusEntered and returns its result. The holders are kept by
 * reference, so every call works on the same two state objects as any other code holding them.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MovieCategoryFocusEnteredCallback(
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>
) : () -> Any? {
    @JvmField val `f$0`: MutableState<*> = mutableState
    @JvmField val `f$1`: MutableState<*> = mutableState2

    override fun invoke(): Any? {
        return BrariRenAppCallbacks.onMovieCategoryFocusEntered(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            mutableState: MutableState<*>,
            mutableState2: MutableState<*>
        ): MovieCategoryFocusEnteredCallback {
            return MovieCategoryFocusEnteredCallback(mutableState, mutableState2)
        }
    }
}
