/*
 * Behaves the same as KeyboardPinSubmit: each entered PIN is forwarded with the captured
 * state to parentalPinPromptSubmit.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

internal class PickerPinSubmit(
    private val settings: ParentalControlSettings,
    private val onUnlocked: () -> Unit,
    private val errorMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        parentalPinPromptSubmit(settings, onUnlocked, errorMessage, pin)
    }
}
