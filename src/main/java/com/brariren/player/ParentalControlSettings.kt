/*
 * Immutable parental-control configuration. The defaults leave control disabled with no PIN, a
 * five-minute unlock window and every require flag on.
 *
 * Shows the parental-control PIN prompt as a full-screen dialog and supplies display labels for
 * the unlock policy and the PIN input method. ParentalPinPrompt owns the error text and the submit
 * step, and it hands both to one of two entry panels chosen by the settings' input method. One
 * panel is a numeric text field and the other is a remote-friendly picker of four digits. Both
 * panels call the same submit, which checks the PIN through ParentalControlStore and marks
 * ParentalControlSession unlocked before reporting success. The panels move focus with delayed
 * requests so that D-pad users land on the input and then on OK without extra presses.
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

data class ParentalControlSettings(
    val enabled: Boolean = false,
    val pinHash: String = "",
    val pinInputMethod: ParentalPinInputMethod = ParentalPinInputMethod.KEYBOARD,
    val unlockPolicy: ParentalUnlockPolicy = ParentalUnlockPolicy.FIVE_MINUTES,
    val requireSettings: Boolean = true,
    val requirePlaylists: Boolean = true,
    val requireEpg: Boolean = true,
    val requireChannelOptions: Boolean = true,
    val requireManageCategories: Boolean = true,
)

/**
 * Maps each unlock policy to the text shown to the user; the when covers every value, so adding a
 * policy fails to compile until it gets a label here.
 */
fun parentalUnlockPolicyLabel(policy: ParentalUnlockPolicy): String = when (policy) {
    ParentalUnlockPolicy.ALWAYS -> "Always require PIN"
    ParentalUnlockPolicy.ONE_MINUTE -> "1 minute"
    ParentalUnlockPolicy.FIVE_MINUTES -> "5 minutes"
    ParentalUnlockPolicy.FIFTEEN_MINUTES -> "15 minutes"
    ParentalUnlockPolicy.APP_SESSION -> "Until app closes"
}

/**
 * Maps each PIN input method to its settings label; like the policy labels, the when must list
 * every method.
 */
fun parentalPinInputMethodLabel(method: ParentalPinInputMethod): String = when (method) {
    ParentalPinInputMethod.KEYBOARD -> "Keyboard"
    ParentalPinInputMethod.PICKER -> "Picker"
}

/**
 * The prompt's submit: the session is marked unlocked before onUnlocked runs, so any code that
 * onUnlocked triggers already sees the unlocked state; a wrong PIN sets the error text.
 */
internal fun parentalPinPromptSubmit(
    settings: ParentalControlSettings,
    onUnlocked: () -> Unit,
    errorMessage: MutableState<String>,
    pin: String
) {
    if (ParentalControlStore.verifyPin(settings, pin)) {
        ParentalControlSession.markUnlocked(settings)
        onUnlocked()
    } else {
        errorMessage.value = "Incorrect PIN"
    }
}

/**
 * Dialog that asks for the PIN and calls onUnlocked only after a correct entry; a wrong entry
 * keeps the dialog open and shows an error.
 */
@Composable
fun ParentalPinPrompt(
    settings: ParentalControlSettings,
    title: String = "Enter PIN",
    onCancel: () -> Unit,
    onUnlocked: () -> Unit
) {
    // Error text shared with the entry panel; every failure assigns the same string, so effects in
    // the panels keyed on it run on the first failure but not on later ones.
    val errorMessage = remember { mutableStateOf("") }

    // Back press cancels through onCancel, but taps outside the card do not dismiss, so the prompt
    // closes only through Back, Cancel or a correct PIN.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xB8000000)),
            contentAlignment = Alignment.Center
        ) {
            // Box stacks its children in order, so this full-size layer sits on the dim backdrop
            // underneath the card.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {}
            )
            // The card's width stays between 390 and 470 dp whatever the content or screen size,
            // because the dialog drops the platform default width.
            Column(
                modifier = Modifier
                    .widthIn(min = 390.dp, max = 470.dp)
                    .background(Color(0xFF15181B).copy(alpha = 0.90f), RoundedCornerShape(14.dp))
                    .border(1.dp, Color(0xFF30353A), RoundedCornerShape(14.dp))
                    .padding(horizontal = 26.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                // Both panels share one submit and one error state, so switching the method
                // changes only how the four digits are entered.
                when (settings.pinInputMethod) {
                    ParentalPinInputMethod.KEYBOARD -> KeyboardPinEntry(
                        errorMessage = errorMessage.value,
                        onSubmit = KeyboardPinSubmit(settings, onUnlocked, errorMessage),
                        onCancel = onCancel
                    )
                    ParentalPinInputMethod.PICKER -> PickerPinEntry(
                        errorMessage = errorMessage.value,
                        onSubmit = PickerPinSubmit(settings, onUnlocked, errorMessage),
                        onCancel = onCancel
                    )
                }
            }
        }
    }
}

@Composable
private fun KeyboardPinEntry(
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit
) {
    // Two requesters: one for the PIN field and one for OK, which takes focus once four digits are
    // in.
    val pinFocusRequester = remember { FocusRequester() }
    val unlockFocusRequester = remember { FocusRequester() }
    var pin by remember { mutableStateOf("") }

    // Asks for focus at 70 ms and again 90 ms later, because the field may not be attached or
    // focusable yet on the first try; runCatching keeps a failed request from crashing the effect.
    LaunchedEffect(Unit) {
        delay(70)
        runCatching { pinFocusRequester.requestFocus() }
        delay(90)
        runCatching { pinFocusRequester.requestFocus() }
    }
    // Keyed on the length, so this runs on each digit added or removed and moves focus to OK only
    // when the fourth digit lands.
    LaunchedEffect(pin.length) {
        if (pin.length == 4) {
            runCatching { unlockFocusRequester.requestFocus() }
        }
    }
    // After a failure, focus returns to the field so the user can correct the PIN at once.
    LaunchedEffect(errorMessage) {
        if (!errorMessage.isNullOrBlank()) {
            runCatching { pinFocusRequester.requestFocus() }
        }
    }

    // Only digits are kept and at most four of them, so pasting "12a345" leaves "1234".
    OutlinedTextField(
        value = pin,
        onValueChange = { value -> pin = value.filter { it.isDigit() }.take(4) },
        modifier = Modifier
            .width(300.dp)
            .focusRequester(pinFocusRequester),
        label = { Text("PIN") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done
        ),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = BrarirenThemeState.palette.accent,
            focusedBorderColor = Color.White,
            unfocusedBorderColor = BrarirenThemeState.palette.border,
            focusedLabelColor = Color.White,
            unfocusedLabelColor = BrarirenThemeState.palette.secondaryText
        )
    )
    // The error line is added only for non-blank text, so a null or empty message leaves no gap.
    if (!errorMessage.isNullOrBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(errorMessage, color = Color(0xFFFF8A80), fontSize = 12.sp)
    }
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        ParentalPromptButton("Cancel", onClick = onCancel)
        // OK is disabled until four digits are entered, and the click checks the length again
        // before submitting.
        ParentalPromptButton(
            "OK",
            enabled = pin.length == 4,
            focusRequester = unlockFocusRequester,
            onClick = { if (pin.length == 4) onSubmit(pin) }
        )
    }
}

/**
 * D-pad panel holding four digits, each 0 to 9; it always submits exactly four characters,
 * starting from "0000".
 */
@Composable
private fun PickerPinEntry(
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit
) {
    val pickerFocusRequester = remember { FocusRequester() }
    val unlockFocusRequester = remember { FocusRequester() }
    // Observable list, so changing one digit recomposes only what reads it.
    val digits = remember { mutableStateListOf(0, 0, 0, 0) }
    var selectedIndex by remember { mutableStateOf(0) }

    // Uses the same two-step delayed focus as the keyboard panel; the key handler below works only
    // while this row has focus.
    LaunchedEffect(Unit) {
        delay(70)
        runCatching { pickerFocusRequester.requestFocus() }
        delay(90)
        runCatching { pickerFocusRequester.requestFocus() }
    }
    LaunchedEffect(errorMessage) {
        if (!errorMessage.isNullOrBlank()) {
            runCatching { pickerFocusRequester.requestFocus() }
        }
    }

    Text(
        "Use Left/Right to move and Up/Down to change digits.",
        color = Color(0xFFA7ABB0),
        fontSize = 11.sp
    )
    Spacer(Modifier.height(14.dp))
    // The row is made focusable so the requester can reach it and it receives the arrow and select
    // keys.
    Row(
        modifier = Modifier
            .focusRequester(pickerFocusRequester)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    return@onKeyEvent false
                }
                when (event.key) {
                    Key.DirectionLeft -> {
                        // Stops at the first box and does not wrap, so Left on index 0 stays at 0.
                        selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionRight -> {
                        // Stops at index 3, the last of the four boxes.
                        selectedIndex = (selectedIndex + 1).coerceAtMost(3)
                        true
                    }
                    Key.DirectionUp -> {
                        // Counts up with wraparound: 9 becomes 0.
                        digits[selectedIndex] = (digits[selectedIndex] + 1) % 10
                        true
                    }
                    Key.DirectionDown -> {
                        // Adding 9 mod 10 steps down one without going negative: 0 becomes 9 and 5
                        // becomes 4.
                        digits[selectedIndex] = (digits[selectedIndex] + 9) % 10
                        true
                    }
                    // Select or Enter moves to the next box, and on the last box it sends focus to
                    // OK, so a full entry ends on the submit button.
                    Key.DirectionCenter, Key.Enter -> {
                        if (selectedIndex < 3) {
                            selectedIndex += 1
                        } else {
                            runCatching { unlockFocusRequester.requestFocus() }
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Draws one box per digit, and the selected box uses inverted colors to show the cursor.
        digits.forEachIndexed { index, digit ->
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .background(
                        if (index == selectedIndex) Color(0xFFE7EDF3) else Color(0xFF252A2F),
                        RoundedCornerShape(8.dp)
                    )
                    .border(1.dp, Color(0xFF30353A), RoundedCornerShape(8.dp))
                    .pointerInput(index) {
                        // A tap selects that box and adds one to its digit with the same
                        // wraparound as Up.
                        detectTapGestures {
                            selectedIndex = index
                            digits[index] = (digits[index] + 1) % 10
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    digit.toString(),
                    color = if (index == selectedIndex) Color(0xFF1F2930) else Color.White,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
    // Same error line as the keyboard panel, but with more space above it.
    if (!errorMessage.isNullOrBlank()) {
        Spacer(Modifier.height(10.dp))
        Text(errorMessage, color = Color(0xFFFF8A80), fontSize = 12.sp)
    }
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        ParentalPromptButton("Cancel", onClick = onCancel)
        // OK is always enabled here, because the picker always holds four digits; the string joins
        // them in order, so [1,0,9,3] submits "1093".
        ParentalPromptButton("OK", focusRequester = unlockFocusRequester, onClick = { onSubmit(digits.joinToString("")) })
    }
}

/**
 * Prompt button that shows a lighter, bold style only while it is both focused and enabled; a
 * disabled button uses the dimmed colors.
 */
@Composable
private fun ParentalPromptButton(
    text: String,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // Tracked by hand because the colors depend on focus, which is what D-pad users see instead of
    // a pointer hover.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused && enabled) Color(0xCCE7EDF3) else Color(0xCC30353A),
            contentColor = if (focused && enabled) Color(0xFF1F2930) else Color.White,
            disabledContainerColor = Color(0x8030353A),
            disabledContentColor = Color(0x80FFFFFF)
        )
    ) {
        Text(text, fontWeight = if (focused && enabled) FontWeight.Bold else FontWeight.Medium)
    }
}
