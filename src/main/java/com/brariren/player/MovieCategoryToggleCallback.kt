/*
 * Binds a coroutine scope, a Context and four state holders to a callback of two nullable strings
 * and a flag, forwarding everything to toggleMovieCategory on each invoke.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MovieCategoryToggleCallback(
    val scope: CoroutineScope,
    val context: Context,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>
) : Function3<String?, String?, Boolean, Any?> {
    /**
     * The arguments reach the callee after the captured values, in the order received, and nulls
     * pass through unchanged.
     */
    override fun invoke(p1: String?, p2: String?, p3: Boolean): Any? {
        return toggleMovieCategory(scope, context, state2, state3, state4, state5, p1, p2, p3)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            context: Context,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
            state5: MutableState<*>
        ): MovieCategoryToggleCallback {
            return MovieCategoryToggleCallback(scope, context, state2, state3, state4, state5)
        }
    }
}
