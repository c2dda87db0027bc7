/*
 * Holds the EPG options as immutable values; by default seven past days are kept and automatic
 * updates are off.
 */
package com.brariren.player

data class EpgSettings(
    val pastDays: Int = 7,
    val storeProgramDescription: Boolean = true,
    val updateOnAppStart: Boolean = false,
    val updateOnPlaylistChange: Boolean = false,
    val timeOffsetMinutes: Int = 0
)
