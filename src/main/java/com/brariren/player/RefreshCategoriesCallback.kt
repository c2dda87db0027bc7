/*
 * Wraps a no-argument callback around a coroutine scope, a Context and twenty MutableState holders
 * that are captured at construction. Each invoke hands those same objects, in their fixed order,
 * to refreshCategoryLists and returns whatever it returns. The holders are passed by reference, so
 * the callee reads and writes the live state on every call rather than values frozen at creation.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * All twenty state fields share the type MutableState<*>, so the compiler cannot catch two of them
 * being swapped. Each one's position must match the parameter order of refreshCategoryLists.
 */
class RefreshCategoriesCallback(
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
    val state12: MutableState<*>,
    val state13: MutableState<*>,
    val state14: MutableState<*>,
    val state15: MutableState<*>,
    val state16: MutableState<*>,
    val state17: MutableState<*>,
    val state18: MutableState<*>,
    val state19: MutableState<*>,
    val state20: MutableState<*>,
    val state21: MutableState<*>
) : Function0<Any?> {
    override fun invoke(): Any? {
        return refreshCategoryLists(scope, context, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21)
    }

    companion object {
        /**
         * Static factory with the same parameter order as the constructor, callable from Java
         * without going through the companion instance.
         */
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
            state12: MutableState<*>,
            state13: MutableState<*>,
            state14: MutableState<*>,
            state15: MutableState<*>,
            state16: MutableState<*>,
            state17: MutableState<*>,
            state18: MutableState<*>,
            state19: MutableState<*>,
            state20: MutableState<*>,
            state21: MutableState<*>
        ): RefreshCategoriesCallback {
            return RefreshCategoriesCallback(scope, context, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21)
        }
    }
}
