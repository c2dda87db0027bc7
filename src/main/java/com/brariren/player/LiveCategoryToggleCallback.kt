/*
 * Adapts a three-argument callback, taking two nullable strings and a flag, into a call to
 * toggleLiveCategory. The call is given the captured scope, state holders, channel list, series
 * and movie maps, and Context first. The list and maps are held as the references given at
 * creation, so an instance built before those collections are replaced keeps pointing at the old
 * ones.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LiveCategoryToggleCallback(
    val scope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val list3: List<String>,
    val map4: Map<String, List<Channel>>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val map9: Map<String, Channel>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val context12: Context
) : Function3<String?, String?, Boolean, Any?> {
    /**
     * Captured values go first and p1, p2 and p3 last, matching the callee's parameter order. A
     * null p1 or p2 is passed through unchanged.
     */
    override fun invoke(p1: String?, p2: String?, p3: Boolean): Any? {
        return toggleLiveCategory(scope, state1, state2, list3, map4, state5, state6, state7, state8, map9, state10, state11, context12, p1, p2, p3)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            state1: MutableState<*>,
            state2: MutableState<*>,
            list3: List<String>,
            map4: Map<String, List<Channel>>,
            state5: MutableState<*>,
            state6: MutableState<*>,
            state7: MutableState<*>,
            state8: MutableState<*>,
            map9: Map<String, Channel>,
            state10: MutableState<*>,
            state11: MutableState<*>,
            context12: Context
        ): LiveCategoryToggleCallback {
            return LiveCategoryToggleCallback(scope, state1, state2, list3, map4, state5, state6, state7, state8, map9, state10, state11, context12)
        }
    }
}
