/*
 * Bundles 35 captured values (32 MutableState holders, a NavigationOwner, a Context and a
 * FocusRequester) into an object that can be passed around as a no-argument Unit callback. Callers
 * build it through create, which only calls the constructor. Each later invoke hands every field,
 * in the same order, to closeSettingsToRail. Nothing is computed or copied here: the object keeps
 * references and replays them on each call.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Holds the state that [closeSettingsToRail] works on and hands it over on each call. */
class SettingsBackToRailCallback(
    val showSettingsPanel: MutableState<*>,
    val owner: NavigationOwner,
    val context: Context,
    val navigationOwners: MutableState<*>,
    val rootFocusRequestId: MutableState<*>,
    val rootRailHasFocus: MutableState<*>,
    val contentRailHidden: MutableState<*>,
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
    val state21: MutableState<*>,
    val state22: MutableState<*>,
    val state23: MutableState<*>,
    val railFocusRequester: FocusRequester,
    val state24: MutableState<*>,
    val state25: MutableState<*>,
    val state26: MutableState<*>,
    val state27: MutableState<*>,
    val state28: MutableState<*>,
    val state29: MutableState<*>,
    val state30: MutableState<*>,
    val state31: MutableState<*>
) : Function0<Unit> {

    /**
     * Each call forwards the stored references unchanged, so repeated calls reach the same
     * MutableState objects and the target reads whatever they hold at call time, not at
     * construction. Arguments are positional, with railFocusRequester placed between state23 and
     * state24. All slots except owner, context and railFocusRequester share the type
     * MutableState<*>, so swapping two of them here or in create would still compile but would hand
     * the target the wrong holder.
     */
    override fun invoke(): Unit = closeSettingsToRail(
        showSettingsPanel, owner, context, navigationOwners, rootFocusRequestId, rootRailHasFocus, contentRailHidden, state5, state6, state7, state8, state9,
        state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20,
        state21, state22, state23, railFocusRequester, state24, state25, state26, state27, state28, state29, state30,
        state31
    )

    /**
     * Factory taking the same 35 parameters in the same order as the constructor; it adds no
     * checks, defaults or copies.
     */
    companion object {
        // With @JvmStatic, Java callers can write
        // SettingsBackToRailCallback.create(...) directly instead of going through
        // Companion.
        @JvmStatic
        fun create(
            showSettingsPanel: MutableState<*>, owner: NavigationOwner, context: Context, navigationOwners: MutableState<*>,
            rootFocusRequestId: MutableState<*>, rootRailHasFocus: MutableState<*>, contentRailHidden: MutableState<*>, state5: MutableState<*>,
            state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
            state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>,
            state13: MutableState<*>, state14: MutableState<*>, state15: MutableState<*>,
            state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>,
            state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>,
            state22: MutableState<*>, state23: MutableState<*>, railFocusRequester: FocusRequester,
            state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
            state27: MutableState<*>, state28: MutableState<*>, state29: MutableState<*>,
            state30: MutableState<*>, state31: MutableState<*>
        ): SettingsBackToRailCallback = SettingsBackToRailCallback(
            showSettingsPanel, owner, context, navigationOwners, rootFocusRequestId, rootRailHasFocus, contentRailHidden, state5, state6, state7, state8, state9,
            state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20,
            state21, state22, state23, railFocusRequester, state24, state25, state26, state27, state28, state29, state30,
            state31
        )
    }
}
