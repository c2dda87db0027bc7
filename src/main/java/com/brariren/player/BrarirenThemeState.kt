/*
 * Single app-wide theme holder. The name is Compose snapshot state, so reading it or palette
 * during composition recomposes when applyTheme changes it.
 */
package com.brariren.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object BrarirenThemeState {
    /**
     * Only applyTheme can write this, and it normalizes first, so the value is always a canonical
     * name.
     */
    var selectedThemeName by mutableStateOf("Dark")
        private set

    val palette: BrarirenColorPalette
        get() = brarirenPaletteForTheme(selectedThemeName)

    fun applyTheme(themeName: String) {
        selectedThemeName = normalizeBrarirenThemeName(themeName)
    }
}
