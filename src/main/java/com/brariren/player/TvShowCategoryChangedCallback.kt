/*
 * Captures six MutableState holders and acts as a one-argument function that takes a String. Each
 * call hands the six holders in field order, plus the string, to BrariRenAppCallbacks.onTvShowCategoryChanged
 * and returns its result unchanged.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onCategoryChanged, run by BrariRenAppCallbacks.onTvShowCategoryChanged.
class TvShowCategoryChangedCallback : Function1<Any?, Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$5`: MutableState<*>

    /**
     * Parameters map one to one onto f$0 through f$5, and the call into onTvShowCategoryChanged uses the
     * same order, so reordering either side changes which holder the method receives in each
     * position.
     */
    constructor(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
        this.`f$2` = mutableState3
        this.`f$3` = mutableState4
        this.`f$4` = mutableState5
        this.`f$5` = mutableState6
    }

    override fun invoke(obj: Any?): Any? {
        // A null or non-String argument makes the cast throw, so onTvShowCategoryChanged is only
        // ever reached with a String.
        return BrariRenAppCallbacks.onTvShowCategoryChanged(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, obj as String)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>): TvShowCategoryChangedCallback {
            return TvShowCategoryChangedCallback(mutableState, mutableState2, mutableState3, mutableState4, mutableState5, mutableState6)
        }
    }
}
