/*
 * Turns a two-string callback into a call to unhideLiveChannel, supplying a captured coroutine
 * scope, a Context and eleven state holders ahead of the two arguments. Nothing is computed here,
 * and the callee's result is returned as Any?. Because the MutableState objects are shared, the
 * callee can update state that the caller also observes.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class UnhideChannelCallback(
    val scope: CoroutineScope,
    val context: Context,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val state12: MutableState<*>
) : Function2<String?, String?, Any?> {
    override fun invoke(p1: String?, p2: String?): Any? {
        return unhideLiveChannel(scope, context, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, p1, p2)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            context: Context,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
            state5: MutableState<*>,
            state6: MutableState<*>,
            state7: MutableState<*>,
            state8: MutableState<*>,
            state9: MutableState<*>,
            state10: MutableState<*>,
            state11: MutableState<*>,
            state12: MutableState<*>
        ): UnhideChannelCallback {
            return UnhideChannelCallback(scope, context, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12)
        }
    }
}
