/*
 * Wraps 37 captured values (34 MutableState holders, a NavigationOwner, a Context and a
 * FocusRequester) in an object usable wherever a no-argument Unit function is expected. create
 * only forwards to the constructor, and the fields are read-only, so the set of references is
 * fixed once built. Every invoke passes that fixed set to openAddPlaylistFromSettings.
 * AddPlaylistBackToSettingsCallback takes exactly the same parameter list but targets
 * closeAddPlaylistToSettings, so picking the wrong class still compiles and only changes which
 * function runs.
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Holds the state that [openAddPlaylistFromSettings] works on and hands it over on each call. */
class SettingsAddPlaylistCallback(
    val showSettingsPanel: MutableState<*>,
    val owner: NavigationOwner,
    val context: Context,
    val navigationOwners: MutableState<*>,
    val playlistError: MutableState<*>,
    val playlistUpdateMessage: MutableState<*>,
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
    val requester: FocusRequester,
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
     * Forwards all 37 fields on every call, so the callback can fire any number of times. Each
     * call reaches the same state holders, and writes made by one call are visible to the next.
     * Order must match the target's parameter list exactly: requester sits after state23, and
     * state32 and state33 close the list. Two MutableState<*> arguments in swapped positions would
     * not be caught by the type checker.
     */
    override fun invoke(): Unit = openAddPlaylistFromSettings(
        showSettingsPanel, owner, context, navigationOwners, playlistError, playlistUpdateMessage, state4, state5, state6, state7, state8, state9,
        state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20,
        state21, state22, state23, requester, state24, state25, state26, state27, state28, state29, state30,
        state31, state32, state33
    )

    /**
     * Factory whose 37 parameters mirror the constructor one for one; it builds a new instance on
     * every call and validates nothing.
     */
    companion object {
        // Exposed as a static method on the class for Java callers, so no Companion reference is
        // needed.
        @JvmStatic
        fun create(
            showSettingsPanel: MutableState<*>, owner: NavigationOwner, context: Context, navigationOwners: MutableState<*>,
            playlistError: MutableState<*>, playlistUpdateMessage: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>,
            state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
            state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>,
            state13: MutableState<*>, state14: MutableState<*>, state15: MutableState<*>,
            state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>,
            state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>,
            state22: MutableState<*>, state23: MutableState<*>, requester: FocusRequester,
            state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>,
            state27: MutableState<*>, state28: MutableState<*>, state29: MutableState<*>,
            state30: MutableState<*>, state31: MutableState<*>, state32: MutableState<*>,
            state33: MutableState<*>
        ): SettingsAddPlaylistCallback = SettingsAddPlaylistCallback(
            showSettingsPanel, owner, context, navigationOwners, playlistError, playlistUpdateMessage, state4, state5, state6, state7, state8, state9,
            state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20,
            state21, state22, state23, requester, state24, state25, state26, state27, state28, state29, state30,
            state31, state32, state33
        )
    }
}
