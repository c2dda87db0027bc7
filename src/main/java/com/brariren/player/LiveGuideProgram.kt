/*
 * One guide entry: title, optional description, start and end milliseconds.
 */
package com.brariren.player

data class LiveGuideProgram(
    val title: String,
    val description: String = "",
    val startMillis: Long,
    val endMillis: Long
)
