/*
 * Captures three MutableState holders, a NavigationOwner and a fourth holder, and exposes them as
 * a four-argument function object. Its invoke forwards the five stored values in field order,
 * followed by the four call arguments, to BrariRenAppCallbacks.onMovieCategoryLongPress and returns
 * its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

class MovieCategoryLongPressCallback(
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    navigationOwner: NavigationOwner,
    mutableState4: MutableState<*>
) : (Any?, Any?, Any?, Any?) -> Any? {
    @JvmField val `f$0`: MutableState<*> = mutableState
    @JvmField val `f$1`: MutableState<*> = mutableState2
    @JvmField val `f$2`: MutableState<*> = mutableState3
    @JvmField val `f$3`: NavigationOwner = navigationOwner
    @JvmField val `f$4`: MutableState<*> = mutableState4

    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?, obj4: Any?): Any? {
        // The first, second and fourth arguments are cast to String?, so they accept null. The
        // third is cast to non-null Boolean, so a null or non-Boolean value there throws instead
        // of reaching the target.
        return BrariRenAppCallbacks.onMovieCategoryLongPress(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, obj as String?, obj2 as String?, obj3 as Boolean, obj4 as String?)
    }

    companion object {
        @JvmStatic
        fun create(
            mutableState: MutableState<*>,
            mutableState2: MutableState<*>,
            mutableState3: MutableState<*>,
            navigationOwner: NavigationOwner,
            mutableState4: MutableState<*>
        ): MovieCategoryLongPressCallback {
            return MovieCategoryLongPressCallback(mutableState, mutableState2, mutableState3, navigationOwner, mutableState4)
        }
    }
}
