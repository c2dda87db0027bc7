/*
 * Bundles a CoroutineScope, a Context and ten MutableState holders into a three-argument function.
 * Each call casts its arguments to an XtreamSeries and two Booleans, then passes all twelve
 * captured values, followed by those three, to BrariRenAppCallbacks.onSeriesSelected. The captured
 * values are fixed for the life of the object, so every call works with the same scope, Context
 * and holders.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// TvShowsScreen's onSeriesSelected, run by BrariRenAppCallbacks.onSeriesSelected.
class SeriesSelectedCallback : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `f$0`: CoroutineScope
    @JvmField val `f$1`: MutableState<*>
    /**
     * Fields are declared in text order, so f$10 and f$11 appear before f$2, but the constructor
     * fills them and invoke reads them by number. The ninth and tenth MutableState parameters
     * therefore go to f$10 and f$11 and are passed last among the captured values.
     */
    @JvmField val `f$10`: MutableState<*>
    @JvmField val `f$11`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$5`: MutableState<*>
    @JvmField val `f$6`: MutableState<*>
    @JvmField val `f$7`: Context
    @JvmField val `f$8`: MutableState<*>
    @JvmField val `f$9`: MutableState<*>

    /**
     * Parameter positions map onto field numbers, not declaration order: coroutineScope to f$0,
     * mutableState through mutableState6 to f$1 through f$6, context to f$7, and mutableState7
     * through mutableState10 to f$8 through f$11.
     */
    constructor(coroutineScope: CoroutineScope, mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>, context: Context, mutableState7: MutableState<*>, mutableState8: MutableState<*>, mutableState9: MutableState<*>, mutableState10: MutableState<*>) {
        this.`f$0` = coroutineScope
        this.`f$1` = mutableState
        this.`f$2` = mutableState2
        this.`f$3` = mutableState3
        this.`f$4` = mutableState4
        this.`f$5` = mutableState5
        this.`f$6` = mutableState6
        this.`f$7` = context
        this.`f$8` = mutableState7
        this.`f$9` = mutableState8
        this.`f$10` = mutableState9
        this.`f$11` = mutableState10
    }

    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?): Any? {
        // The series argument comes first and the two flags follow it. A null or mistyped argument
        // throws at its cast before onSeriesSelected runs.
        return BrariRenAppCallbacks.onSeriesSelected(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, obj as XtreamSeries, obj2 as Boolean, obj3 as Boolean)
    }

    companion object {
        @JvmStatic
        fun create(coroutineScope: CoroutineScope, mutableState: MutableState<*>, mutableState2: MutableState<*>, mutableState3: MutableState<*>, mutableState4: MutableState<*>, mutableState5: MutableState<*>, mutableState6: MutableState<*>, context: Context, mutableState7: MutableState<*>, mutableState8: MutableState<*>, mutableState9: MutableState<*>, mutableState10: MutableState<*>): SeriesSelectedCallback {
            return SeriesSelectedCallback(coroutineScope, mutableState, mutableState2, mutableState3, mutableState4, mutableState5, mutableState6, context, mutableState7, mutableState8, mutableState9, mutableState10)
        }
    }
}
