/*
 * Immutable parental-control configuration. The defaults leave control disabled with no PIN, a
 * five-minute unlock window and every require flag on.
 */
package com.brariren.player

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
