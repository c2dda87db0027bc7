/*
 * Function object that captures the settings, unlock callback and error state, so that a PIN
 * string can be passed straight to parentalPinPromptSubmit.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

internal class KeyboardPinSubmit(
    private val settings: ParentalControlSettings,
    private val onUnlocked: () -> Unit,
    private val errorMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        parentalPinPromptSubmit(settings, onUnlocked, errorMessage, pin)
    }
}
