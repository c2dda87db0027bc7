/*
 * Binds four MutableState holders and a NavigationOwner into a four-argument function. Each call
 * casts its arguments to String, String, Boolean and String, then passes the five captured values
 * followed by those four to BrariRenAppCallbacks.onTvShowCategoryLongPress.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onCategoryLongPress, run by BrariRenAppCallbacks.onTvShowCategoryLongPress.
class TvShowCategoryLongPressCallback : Function4<Any?, Any?, Any?, Any?, Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    /**
     * The NavigationOwner sits fourth among the captured values, between the MutableState holders,
     * and keeps that slot in the forwarded call.
     */
    @JvmField val `f$3`: NavigationOwner
    @JvmField val `f$4`: MutableState<*>

    constructor(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, navigationOwner: NavigationOwner, mutableState4: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
        this.`f$2` = mutableState3
        this.`f$3` = navigationOwner
        this.`f$4` = mutableState4
    }

    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?, obj4: Any?): Any? {
        // Each cast throws on a wrong or null argument, so the third argument must be a non-null
        // Boolean and the other three non-null Strings, in exactly that order.
        return BrariRenAppCallbacks.onTvShowCategoryLongPress(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, obj as String, obj2 as String, obj3 as Boolean, obj4 as String)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, navigationOwner: NavigationOwner, mutableState4: MutableState<*>): TvShowCategoryLongPressCallback {
            return TvShowCategoryLongPressCallback(mutableState, mutableState2, mutableState3, navigationOwner, mutableState4)
        }
    }
}
