/*
 * The parental-control pages of the settings and the PIN gate in front of guarded places. The
 * PARENTAL_CONTROL page switches the control on (asking for a PIN first when none is set), opens
 * the PIN, input-method and unlock-policy pages and sets which places need the PIN. The gate asks
 * for the PIN through ParentalPinPrompt before settings, a guarded settings page or the channel
 * options open, while its owner (SETTINGS_PIN or CHANNEL_OPTIONS_PIN) tops the navigation owners;
 * a correct PIN unlocks for the unlock policy's time (ParentalControlSession).
 */
package com.brariren.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** A place waiting for the PIN: the owner of its prompt and what runs once the PIN is right. */
internal class ParentalPinGate(private val navigationOwners: MutableState<List<NavigationOwner>>) {
    val pending = mutableStateOf<Pair<NavigationOwner, () -> Unit>?>(null)

    /**
     * Runs action at once unless parental control is on with a PIN, required says the settings
     * guard this place and the session is locked; then the prompt of owner asks first.
     */
    fun run(context: Context, owner: NavigationOwner, required: (ParentalControlSettings) -> Boolean, action: () -> Unit) {
        val settings = ParentalControlStore.get(context)
        if (!settings.enabled || !ParentalControlStore.hasPin(settings) || !required(settings) ||
            ParentalControlSession.isUnlocked(settings)
        ) return action()
        pending.value = owner to action
        pushNavigationOwner(navigationOwners, owner)
    }

    fun finish(owner: NavigationOwner) {
        pending.value = null
        popNavigationOwner(owner, navigationOwners, owner)
    }
}

/** Whether opening page needs the PIN: the pages the settings name, and the parental page itself. */
internal fun settingsPagePinRequired(page: SettingsPage, settings: ParentalControlSettings): Boolean = when (page) {
    SettingsPage.PLAYLISTS -> settings.requirePlaylists
    SettingsPage.EPG -> settings.requireEpg
    SettingsPage.MANAGE_CATEGORIES -> settings.requireManageCategories
    SettingsPage.PARENTAL_CONTROL -> true
    else -> false
}

/** The prompt of the gate, shown while its owner is on top. */
@Composable
internal fun ParentalPinGatePrompt(gate: ParentalPinGate, navigationOwners: MutableState<List<NavigationOwner>>) {
    val (owner, action) = gate.pending.value ?: return
    if (navigationOwners.value.lastOrNull() != owner) return
    val context = LocalContext.current
    ParentalPinPrompt(
        settings = remember { ParentalControlStore.get(context) },
        onCancel = { gate.finish(owner) },
        onUnlocked = {
            gate.finish(owner)
            action()
        }
    )
}

@Composable
private fun rememberParentalSettings(): MutableState<ParentalControlSettings> {
    val context = LocalContext.current
    return remember { mutableStateOf(ParentalControlStore.get(context)) }
}

private fun MutableState<ParentalControlSettings>.save(context: Context, settings: ParentalControlSettings) {
    ParentalControlStore.save(context, settings)
    value = settings
}

/** PARENTAL_CONTROL: on/off, the PIN, how it is entered, how long it unlocks and what it guards. */
@Composable
internal fun SettingsParentalControlPage(frame: SettingsFrameState) {
    val context = LocalContext.current
    val state = rememberParentalSettings()
    val settings = state.value
    val hasPin = ParentalControlStore.hasPin(settings)
    SettingsSwitchRow("Parental control", settings.enabled) { on ->
        if (on && !hasPin) frame.open(SettingsPage.PARENTAL_PIN_SETUP) else state.save(context, settings.copy(enabled = on))
    }
    if (hasPin) SettingsRow("Change PIN") { frame.open(SettingsPage.PARENTAL_PIN_CHANGE) }
    else SettingsRow("Set PIN") { frame.open(SettingsPage.PARENTAL_PIN_SETUP) }
    SettingsRow("PIN input method", parentalPinInputMethodLabel(settings.pinInputMethod)) { frame.open(SettingsPage.PARENTAL_PIN_INPUT_METHOD) }
    SettingsRow("Unlock policy", parentalUnlockPolicyLabel(settings.unlockPolicy)) { frame.open(SettingsPage.PARENTAL_UNLOCK_POLICY) }
    SettingsSwitchRow("PIN for settings", settings.requireSettings) { state.save(context, settings.copy(requireSettings = it)) }
    SettingsSwitchRow("PIN for playlists", settings.requirePlaylists) { state.save(context, settings.copy(requirePlaylists = it)) }
    SettingsSwitchRow("PIN for EPG", settings.requireEpg) { state.save(context, settings.copy(requireEpg = it)) }
    SettingsSwitchRow("PIN for channel options", settings.requireChannelOptions) { state.save(context, settings.copy(requireChannelOptions = it)) }
    SettingsSwitchRow("PIN for managing categories", settings.requireManageCategories) { state.save(context, settings.copy(requireManageCategories = it)) }
}

/**
 * PARENTAL_PIN_SETUP and PARENTAL_PIN_CHANGE: a new four-digit PIN typed twice (a change first
 * checks the current one); saving turns parental control on and goes back.
 */
@Composable
internal fun SettingsParentalPinPage(frame: SettingsFrameState, change: Boolean) {
    val context = LocalContext.current
    val current = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    if (change) SettingsTextField("Current PIN", current, password = true)
    SettingsTextField("New PIN", pin, password = true)
    SettingsTextField("Confirm PIN", confirm, password = true)
    SettingsRow("Save PIN") {
        val settings = ParentalControlStore.get(context)
        message.value = when {
            change && !ParentalControlStore.verifyPin(settings, current.value) -> "Incorrect PIN"
            !Regex("[0-9]{4}").matches(pin.value) -> "The PIN must have 4 digits."
            pin.value != confirm.value -> "The PINs do not match."
            else -> {
                ParentalControlStore.save(context, ParentalControlStore.withPin(settings, pin.value).copy(enabled = true))
                ParentalControlSession.clear()
                frame.back()
                ""
            }
        }
    }
    SettingsMessage(message.value)
}

/** PARENTAL_PIN_INPUT_METHOD: keyboard or picker. */
@Composable
internal fun SettingsParentalInputMethodPage() {
    val context = LocalContext.current
    val state = rememberParentalSettings()
    ParentalPinInputMethod.entries.forEach { method ->
        SettingsChoiceRow(parentalPinInputMethodLabel(method), state.value.pinInputMethod == method) {
            state.save(context, state.value.copy(pinInputMethod = method))
        }
    }
}

/** PARENTAL_UNLOCK_POLICY: how long a correct PIN unlocks. */
@Composable
internal fun SettingsParentalUnlockPolicyPage() {
    val context = LocalContext.current
    val state = rememberParentalSettings()
    ParentalUnlockPolicy.entries.forEach { policy ->
        SettingsChoiceRow(parentalUnlockPolicyLabel(policy), state.value.unlockPolicy == policy) {
            state.save(context, state.value.copy(unlockPolicy = policy))
        }
    }
}
