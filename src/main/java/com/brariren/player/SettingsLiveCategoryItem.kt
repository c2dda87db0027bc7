/*
 * Holds one live category name and whether it is switched on.
 */
package com.brariren.player

data class SettingsLiveCategoryItem(
    val name: String,
    val enabled: Boolean
)
