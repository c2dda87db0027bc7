/*
 * Holds a CoroutineScope, one MutableState, a Context and ten more MutableState holders as a
 * two-argument function object. Its invoke casts the arguments to SeriesEpisodePlayback? and Long.
 * It then passes the thirteen stored values in field order, followed by those two, to
 * BrariRenAppCallbacks.startEpisode and returns its result.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class EpisodeStartCallback(
    coroutineScope: CoroutineScope,
    mutableState: MutableState<*>,
    context: Context,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>,
    mutableState7: MutableState<*>,
    mutableState8: MutableState<*>,
    mutableState9: MutableState<*>,
    mutableState10: MutableState<*>,
    mutableState11: MutableState<*>
) : (Any?, Any?) -> Any? {
    /**
     * The scope is kept by reference, so coroutines started in it end when that scope is
     * cancelled.
     */
    @JvmField val `f$0`: CoroutineScope = coroutineScope
    @JvmField val `f$1`: MutableState<*> = mutableState
    /**
     * Context comes third here, so mutableState2 becomes f$3. Each later holder's field index is
     * one above its parameter suffix, up to mutableState11 in f$12.
     */
    @JvmField val `f$2`: Context = context
    @JvmField val `f$3`: MutableState<*> = mutableState2
    @JvmField val `f$4`: MutableState<*> = mutableState3
    @JvmField val `f$5`: MutableState<*> = mutableState4
    @JvmField val `f$6`: MutableState<*> = mutableState5
    @JvmField val `f$7`: MutableState<*> = mutableState6
    @JvmField val `f$8`: MutableState<*> = mutableState7
    @JvmField val `f$9`: MutableState<*> = mutableState8
    @JvmField val `f$10`: MutableState<*> = mutableState9
    @JvmField val `f$11`: MutableState<*> = mutableState10
    @JvmField val `f$12`: MutableState<*> = mutableState11

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // The second argument is cast to non-null Long. A null or non-Long value throws, so for
        // example a boxed Int 5000 is rejected rather than widened to 5000L. A null episode passes
        // through as null.
        return BrariRenAppCallbacks.startEpisode(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, obj as SeriesEpisodePlayback?, obj2 as Long)
    }

    companion object {
        @JvmStatic
        fun create(
            coroutineScope: CoroutineScope,
            mutableState: MutableState<*>,
            context: Context,
            mutableState2: MutableState<*>,
            mutableState3: MutableState<*>,
            mutableState4: MutableState<*>,
            mutableState5: MutableState<*>,
            mutableState6: MutableState<*>,
            mutableState7: MutableState<*>,
            mutableState8: MutableState<*>,
            mutableState9: MutableState<*>,
            mutableState10: MutableState<*>,
            mutableState11: MutableState<*>
        ): EpisodeStartCallback {
            return EpisodeStartCallback(coroutineScope, mutableState, context, mutableState2, mutableState3, mutableState4, mutableState5, mutableState6, mutableState7, mutableState8, mutableState9, mutableState10, mutableState11)
        }
    }
}
