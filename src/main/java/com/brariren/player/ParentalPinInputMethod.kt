/*
 * Ways a PIN can be entered. The value is stored by name, and unknown names fall back to KEYBOARD.
 */
package com.brariren.player

enum class ParentalPinInputMethod {
    KEYBOARD,
    PICKER,
}
