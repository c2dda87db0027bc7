/*
 * Stores three MutableState holders and exposes them as a no-argument function that forwards them,
 * in field order, to BrariRenAppCallbacks.onTvShowContentFocusEntered.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen's onContentFocusEntered, run by BrariRenAppCallbacks.onTvShowContentFocusEntered.
class TvShowContentFocusEnteredCallback : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>

    /**
     * The constructor keeps parameter order, so the first parameter lands in f$0 and the third in
     * f$2.
     */
    constructor(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
        this.`f$2` = mutableState3
    }

    override fun invoke(): Any? {
        // The result of onTvShowContentFocusEntered is returned as is, typed Any?, because Function0
        // is declared here with an Any? result.
        return BrariRenAppCallbacks.onTvShowContentFocusEntered(this.`f$0`, this.`f$1`, this.`f$2`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>): TvShowContentFocusEnteredCallback {
            return TvShowContentFocusEnteredCallback(mutableState, mutableState2, mutableState3)
        }
    }
}
