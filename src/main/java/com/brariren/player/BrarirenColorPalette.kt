/*
 * Immutable set of named colors that describes one full UI theme. Only the focus and text colors
 * have defaults, so every palette must supply the twelve surface colors itself.
 */
package com.brariren.player

import androidx.compose.ui.graphics.Color

data class BrarirenColorPalette(
    val accent: Color,
    val background: Color,
    val sidePanel: Color,
    val panel: Color,
    val raisedSurface: Color,
    val card: Color,
    val control: Color,
    val header: Color,
    val border: Color,
    val guideBackground: Color,
    val programBackground: Color,
    val programBorder: Color,
    val focusSurface: Color = Color(0xFFE7EDF3),
    val focusText: Color = Color(0xFF1F2930),
    val primaryText: Color = Color(0xFFF5F5F5),
    val secondaryText: Color = Color(0xFFA7ABB0)
)
