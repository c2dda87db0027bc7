/*
 * Stores 37 references (34 MutableState holders, a NavigationOwner, a Context and a
 * FocusRequester) so they can be carried as a single no-argument Unit callback. The object is made
 * through create, which does nothing but construct it. When invoked, it replays those references
 * in declaration order into closeAddPlaylistToSettings. Its parameter list matches
 * SettingsAddPlaylistCallback exactly, so only the function called tells the two
 * apart, and the compiler will not flag one used in place of the other.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Holds the state that [closeAddPlaylistToSettings] works on and hands it over on each call. */
class AddPlaylistBackToSettingsCallback(
    val showSettingsPanel: MutableState<*>,
    val owner: NavigationOwner,
    val context: Context,
    val navigationOwners: MutableState<*>,
    val playlistError: MutableState<*>,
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
    val state21: MutableState<*>,
    val state22: MutableState<*>,
    val state23: MutableState<*>,
    val settingsFocusRequester: FocusRequester,
    val state24: MutableState<*>,
    val state25: MutableState<*>,
    val state26: MutableState<*>,
    val state27: MutableState<*>,
    val state28: MutableState<*>,
    val state29: MutableState<*>,
    val state30: MutableState<*>,
    val state31: MutableState<*>,
    val state32: MutableState<*>,
    val state33: MutableState<*>
) : Function0<Unit> {

    /**
     * Calls closeAddPlaylistToSettings with the same references on every invocation. Any value the
     * target writes into a state holder is what the next invocation sees. The 37 arguments are
     * matched by position: owner and context come second and third, and settingsFocusRequester
     * comes 27th, after state23. A reordering among the MutableState<*> slots would type-check and
     * silently rewire which holder each parameter gets.
     */
    override fun invoke(): Unit = closeAddPlaylistToSettings(
        showSettingsPanel, owner, context, navigationOwners, playlistError, state3, state4, state5, state6, state7, state8, state9,
        state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20,
        state21, state22, state23, settingsFocusRequester, state24, state25, state26, state27, state28, state29, state30,
        state31, state32, state33
    )

    /**
     * Factory that takes the constructor's 37 parameters in identical order and returns a fresh
     * instance, with no checks or defaults.
     */
    companion object {
        // Makes create reachable from Java as a static member of
        // AddPlaylistBackToSettingsCallback rather than through its Companion.
        @JvmStatic
        fun create(
            showSettingsPanel: MutableState<*>, owner: NavigationOwner, context: Context, navigationOwners: MutableState<*>,
            playlistError: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>,
            state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
            state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>,
            state13: MutableState<*>, state14: MutableState<*>, state15: MutableState<*>,
            state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>,
            state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>,
            state22: MutableState<*>, state23: MutableState<*>, settingsFocusRequester: FocusRequester,
            state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
            state27: MutableState<*>, state28: MutableState<*>, state29: MutableState<*>,
            state30: MutableState<*>, state31: MutableState<*>, state32: MutableState<*>,
            state33: MutableState<*>
        ): AddPlaylistBackToSettingsCallback = AddPlaylistBackToSettingsCallback(
            showSettingsPanel, owner, context, navigationOwners, playlistError, state3, state4, state5, state6, state7, state8, state9,
            state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20,
            state21, state22, state23, settingsFocusRequester, state24, state25, state26, state27, state28, state29, state30,
            state31, state32, state33
        )
    }
}
