/*
 * Bundles a choice setting's title, its option labels and the currently selected label.
 */
package com.brariren.player

internal data class AppearanceChoiceSpec(
    val title: String,
    val options: List<String>,
    val selected: String
)
