/*
 * Captures a coroutine scope, a Context and four state holders. On each invoke it forwards them,
 * followed by two nullable strings and a flag, to toggleTvShowCategory and returns its result
 * untouched.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class TvShowCategoryToggleCallback(
    val scope: CoroutineScope,
    val context: Context,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>
) : Function3<String?, String?, Boolean, Any?> {
    override fun invoke(p1: String?, p2: String?, p3: Boolean): Any? {
        return toggleTvShowCategory(scope, context, state2, state3, state4, state5, p1, p2, p3)
    }

    companion object {
        /**
         * Static factory mirroring the constructor. The four holders must be given in the order
         * toggleTvShowCategory expects, because their shared MutableState<*> type would let a swap
         * compile.
         */
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            context: Context,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
            state5: MutableState<*>
        ): TvShowCategoryToggleCallback {
            return TvShowCategoryToggleCallback(scope, context, state2, state3, state4, state5)
        }
    }
}
