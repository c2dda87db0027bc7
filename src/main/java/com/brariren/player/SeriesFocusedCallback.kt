/*
 * Captures four MutableState holders and serves as a one-argument function that takes an
 * XtreamSeries. Each call sends the holders and the series to BrariRenAppCallbacks.onSeriesFocused.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onSeriesFocused, run by BrariRenAppCallbacks.onSeriesFocused.
class SeriesFocusedCallback : Function1<Any?, Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>

    constructor(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
        this.`f$2` = mutableState3
        this.`f$3` = mutableState4
    }

    override fun invoke(obj: Any?): Any? {
        // The argument is cast to XtreamSeries before the call, so null or any other type throws
        // here and onSeriesFocused does not run. The four holders come before the series
        // in the call.
        return BrariRenAppCallbacks.onSeriesFocused(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, obj as XtreamSeries)
    }

    companion object {
        /**
         * Returns a new instance on every call, so instances are not shared or reused.
         */
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>): SeriesFocusedCallback {
            return SeriesFocusedCallback(mutableState, mutableState2, mutableState3, mutableState4)
        }
    }
}
