/*
 * Bundles a CoroutineScope, five MutableState holders, a Context and two more holders into a
 * two-argument function object. Its invoke casts the arguments to XtreamMovie? and Boolean. It
 * then passes the nine stored values in field order, followed by those two arguments, to
 * BrariRenAppCallbacks.playMovie and returns its result.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PlayMovieCallback(
    coroutineScope: CoroutineScope,
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>,
    context: Context,
    mutableState6: MutableState<*>,
    mutableState7: MutableState<*>
) : (Any?, Any?) -> Any? {
    /**
     * The scope is stored by reference, and coroutines started in it are cancelled when that scope
     * is cancelled.
     */
    @JvmField val `f$0`: CoroutineScope = coroutineScope
    @JvmField val `f$1`: MutableState<*> = mutableState
    @JvmField val `f$2`: MutableState<*> = mutableState2
    @JvmField val `f$3`: MutableState<*> = mutableState3
    @JvmField val `f$4`: MutableState<*> = mutableState4
    @JvmField val `f$5`: MutableState<*> = mutableState5
    /**
     * The Context stays reachable for as long as this object is, so an instance kept past its
     * owner's lifetime also keeps that Context alive.
     */
    @JvmField val `f$6`: Context = context
    @JvmField val `f$7`: MutableState<*> = mutableState6
    @JvmField val `f$8`: MutableState<*> = mutableState7

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // A null or non-Boolean second argument throws before the target runs, while a null movie
        // is passed on as null.
        return BrariRenAppCallbacks.playMovie(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, obj as XtreamMovie?, obj2 as Boolean)
    }

    companion object {
        @JvmStatic
        fun create(
            coroutineScope: CoroutineScope,
            mutableState: MutableState<*>,
            mutableState2: MutableState<*>,
            mutableState3: MutableState<*>,
            mutableState4: MutableState<*>,
            mutableState5: MutableState<*>,
            context: Context,
            mutableState6: MutableState<*>,
            mutableState7: MutableState<*>
        ): PlayMovieCallback {
            return PlayMovieCallback(coroutineScope, mutableState, mutableState2, mutableState3, mutableState4, mutableState5, context, mutableState6, mutableState7)
        }
    }
}
