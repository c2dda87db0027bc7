/*
 * Wraps seven captured values, six MutableState holders and one Context, as a one-argument
 * function whose argument must be a List. Each call passes the captured values in their stored
 * order, then the list, to BrariRenAppCallbacks.onTvShowProviderCategoriesLoaded, and returns whatever that method
 * returns.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState

// TvShowsScreen's onProviderCategoriesLoaded, run by BrariRenAppCallbacks.onTvShowProviderCategoriesLoaded.
class TvShowProviderCategoriesLoadedCallback : Function1<Any?, Any?> {
    /**
     * The fields are set once in the constructor and never reassigned, so every call reuses the
     * same state holders and Context.
     */
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: Context
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$5`: MutableState<*>
    @JvmField val `f$6`: MutableState<*>

    constructor(mutableState: MutableState<*>, context: Context, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = context
        this.`f$2` = mutableState2
        this.`f$3` = mutableState3
        this.`f$4` = mutableState4
        this.`f$5` = mutableState5
        this.`f$6` = mutableState6
    }

    override fun invoke(obj: Any?): Any? {
        // The cast checks only that the argument is a List, not what its elements are, and a null
        // or non-list argument throws before the method is reached.
        return BrariRenAppCallbacks.onTvShowProviderCategoriesLoaded(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, obj as List<*>)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>, context: Context, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>): TvShowProviderCategoriesLoadedCallback {
            return TvShowProviderCategoriesLoadedCallback(mutableState, context, mutableState2, mutableState3, mutableState4, mutableState5, mutableState6)
        }
    }
}
