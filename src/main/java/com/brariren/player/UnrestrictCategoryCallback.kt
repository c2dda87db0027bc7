/*
 * Wraps a callback that takes a nullable RestrictedCategoryKind and two nullable strings, handing
 * them to unrestrictCategory along with a captured scope, a Context and five state holders.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class UnrestrictCategoryCallback(
    val scope: CoroutineScope,
    val context: Context,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>
) : Function3<RestrictedCategoryKind?, String?, String?, Any?> {
    /**
     * A null p1 is not filtered here. The kind and both strings go to the callee after the
     * captured values, and its result comes back as Any?.
     */
    override fun invoke(p1: RestrictedCategoryKind?, p2: String?, p3: String?): Any? {
        return unrestrictCategory(scope, context, state2, state3, state4, state5, state6, p1, p2, p3)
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
            state6: MutableState<*>
        ): UnrestrictCategoryCallback {
            return UnrestrictCategoryCallback(scope, context, state2, state3, state4, state5, state6)
        }
    }
}
