/*
 * Wraps six MutableState holders into a one-argument function object. Each invoke casts its
 * argument to String? and forwards it, after the six holders in field order, to a static
 * BrariRenAppCallbacks.onMovieCategoryChanged. It returns that function's result unchanged. The create factory and the
 * constructor take the same arguments in the same order, and an instance holds no other state.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MovieCategoryChangedCallback(
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>
) : (Any?) -> Any? {
    @JvmField val `f$0`: MutableState<*> = mutableState
    @JvmField val `f$1`: MutableState<*> = mutableState2
    @JvmField val `f$2`: MutableState<*> = mutableState3
    @JvmField val `f$3`: MutableState<*> = mutableState4
    @JvmField val `f$4`: MutableState<*> = mutableState5
    @JvmField val `f$5`: MutableState<*> = mutableState6

    override fun invoke(obj: Any?): Any? {
        // A null argument passes through as null, but a non-null argument that is not a String
        // throws ClassCastException before the target runs.
        return BrariRenAppCallbacks.onMovieCategoryChanged(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, obj as String?)
    }

    companion object {
        @JvmStatic
        fun create(
            mutableState: MutableState<*>,
            mutableState2: MutableState<*>,
            mutableState3: MutableState<*>,
            mutableState4: MutableState<*>,
            mutableState5: MutableState<*>,
            mutableState6: MutableState<*>
        ): MovieCategoryChangedCallback {
            return MovieCategoryChangedCallback(mutableState, mutableState2, mutableState3, mutableState4, mutableState5, mutableState6)
        }
    }
}
