/*
 * Captures thirteen values (a CoroutineScope, two MutableState holders, a Context and nine more
 * holders) in a one-argument function object. Its invoke casts the argument to
 * SeriesEpisodePlayback?, then calls BrariRenAppCallbacks.onEpisodeSelected with f$0 through f$12 in
 * order and the episode last, returning whatever that function returns. The constructor, create
 * and invoke all rely on the same positional order, so a change to one must be mirrored in the
 * others or holders reach the wrong parameters.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class EpisodeSelectedCallback(
    coroutineScope: CoroutineScope,
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    context: Context,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>,
    mutableState7: MutableState<*>,
    mutableState8: MutableState<*>,
    mutableState9: MutableState<*>,
    mutableState10: MutableState<*>,
    mutableState11: MutableState<*>
) : (Any?) -> Any? {
    @JvmField val `f$0`: CoroutineScope = coroutineScope
    @JvmField val `f$1`: MutableState<*> = mutableState
    @JvmField val `f$2`: MutableState<*> = mutableState2
    /**
     * Context is the fourth parameter. The holders after it land one field number higher than
     * their parameter suffix: for example, mutableState3 becomes f$4 and mutableState11 becomes
     * f$12.
     */
    @JvmField val `f$3`: Context = context
    @JvmField val `f$4`: MutableState<*> = mutableState3
    @JvmField val `f$5`: MutableState<*> = mutableState4
    @JvmField val `f$6`: MutableState<*> = mutableState5
    @JvmField val `f$7`: MutableState<*> = mutableState6
    @JvmField val `f$8`: MutableState<*> = mutableState7
    @JvmField val `f$9`: MutableState<*> = mutableState8
    @JvmField val `f$10`: MutableState<*> = mutableState9
    @JvmField val `f$11`: MutableState<*> = mutableState10
    /**
     * This last holder is passed to the target just before the episode argument.
     */
    @JvmField val `f$12`: MutableState<*> = mutableState11

    override fun invoke(obj: Any?): Any? {
        // A null argument reaches the target as a null episode, while a value of any other type
        // throws ClassCastException.
        return BrariRenAppCallbacks.onEpisodeSelected(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, obj as SeriesEpisodePlayback?)
    }

    companion object {
        @JvmStatic
        fun create(
            coroutineScope: CoroutineScope,
            mutableState: MutableState<*>,
            mutableState2: MutableState<*>,
            context: Context,
            mutableState3: MutableState<*>,
            mutableState4: MutableState<*>,
            mutableState5: MutableState<*>,
            mutableState6: MutableState<*>,
            mutableState7: MutableState<*>,
            mutableState8: MutableState<*>,
            mutableState9: MutableState<*>,
            mutableState10: MutableState<*>,
            mutableState11: MutableState<*>
        ): EpisodeSelectedCallback {
            return EpisodeSelectedCallback(coroutineScope, mutableState, mutableState2, context, mutableState3, mutableState4, mutableState5, mutableState6, mutableState7, mutableState8, mutableState9, mutableState10, mutableState11)
        }
    }
}
