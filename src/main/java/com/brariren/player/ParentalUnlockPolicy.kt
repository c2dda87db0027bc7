/*
 * How long a correct PIN keeps content unlocked. The value is stored by name, and unknown names
 * fall back to FIVE_MINUTES.
 */
package com.brariren.player

enum class ParentalUnlockPolicy {
    ALWAYS,
    ONE_MINUTE,
    FIVE_MINUTES,
    FIFTEEN_MINUTES,
    APP_SESSION,
}
