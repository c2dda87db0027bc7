/*
 * Maps stored or user-supplied theme names to color palettes. Every entry point first passes the
 * name through normalizeBrarirenThemeName, so aliases, stray whitespace, letter case, null and
 * unknown names all resolve to one of the canonical names in BrarirenThemeNames.
 * brarirenPaletteForTheme then picks the matching hard-coded palette, and brarirenThemePreviewColors
 * takes a few of its colors for a swatch. None of these functions keeps any state, so each call
 * builds a fresh palette value.
 */
package com.brariren.player

import androidx.compose.ui.graphics.Color

/**
 * Canonical theme names, in display order. Normalization only ever returns one of these strings,
 * and the palette lookup branches on exactly these spellings.
 */
val BrarirenThemeNames = listOf(
    "Dark",
    "Midnight Blue",
    "Teal",
    "Burgundy",
    "Amethyst",
    "Emerald"
)

/**
 * Always returns a member of BrarirenThemeNames. For example, "  blue " trims to "blue" and becomes
 * "Midnight Blue", "teal" becomes "Teal", and null or "Unknown" fall back to "Dark".
 */
fun normalizeBrarirenThemeName(value: String?): String {
    // Null becomes an empty string here, which matches nothing below and so ends in the "Dark"
    // fallback.
    val cleanValue = value?.trim().orEmpty()
    return when {
        // These two aliases are checked before the canonical list because neither spelling appears
        // in it. Without them, both would silently fall back to "Dark", and "Blue" would lose its
        // intended theme.
        cleanValue.equals("Blue", ignoreCase = true) -> "Midnight Blue"
        cleanValue.equals("Dark - Default", ignoreCase = true) -> "Dark"
        else -> BrarirenThemeNames.firstOrNull { it.equals(cleanValue, ignoreCase = true) } ?: "Dark"
    }
}

/**
 * The name is normalized before matching, so "midnight blue" or "Blue" still reach the "Midnight
 * Blue" branch. The else branch serves "Dark" and every unrecognized name, because normalization
 * turns those into "Dark". Each branch sets all sixteen colors, so the constructor defaults for
 * focus and text colors never apply here.
 */
fun brarirenPaletteForTheme(themeName: String): BrarirenColorPalette =
    when (normalizeBrarirenThemeName(themeName)) {
        "Amethyst" -> BrarirenColorPalette(
            accent = Color(0xFFA879F6),
            background = Color(0xFF0E0A16),
            sidePanel = Color(0xFF171022),
            panel = Color(0xFF1E152D),
            raisedSurface = Color(0xFF281B3A),
            card = Color(0xFF322348),
            control = Color(0xFF44325F),
            header = Color(0xFF39284F),
            border = Color(0xFF5A4576),
            guideBackground = Color(0xFF110D1A),
            programBackground = Color(0xFF2B1E3E),
            programBorder = Color(0xFF08050D),
            focusSurface = Color(0xFFE9DDFB),
            focusText = Color(0xFF35204F),
            primaryText = Color(0xFFF7F4FA),
            secondaryText = Color(0xFFB7ACC9)
        )
        "Burgundy" -> BrarirenColorPalette(
            accent = Color(0xFFD66A8A),
            background = Color(0xFF14080D),
            sidePanel = Color(0xFF1D0D14),
            panel = Color(0xFF27121A),
            raisedSurface = Color(0xFF311722),
            card = Color(0xFF3B1C29),
            control = Color(0xFF4D2636),
            header = Color(0xFF42202E),
            border = Color(0xFF68354A),
            guideBackground = Color(0xFF180B10),
            programBackground = Color(0xFF351925),
            programBorder = Color(0xFF0B0407),
            focusSurface = Color(0xFFF2D8E0),
            focusText = Color(0xFF4A1E2D),
            primaryText = Color(0xFFF9F4F6),
            secondaryText = Color(0xFFC7AFB7)
        )
        "Midnight Blue" -> BrarirenColorPalette(
            accent = Color(0xFF5A94FF),
            background = Color(0xFF070D18),
            sidePanel = Color(0xFF0B1423),
            panel = Color(0xFF0F1C30),
            raisedSurface = Color(0xFF132641),
            card = Color(0xFF182F50),
            control = Color(0xFF213E66),
            header = Color(0xFF1A3355),
            border = Color(0xFF2D527F),
            guideBackground = Color(0xFF09111E),
            programBackground = Color(0xFF152A47),
            programBorder = Color(0xFF050A12),
            focusSurface = Color(0xFFD7E5FF),
            focusText = Color(0xFF122744),
            primaryText = Color(0xFFF4F7FB),
            secondaryText = Color(0xFFA8B7CC)
        )
        "Teal" -> BrarirenColorPalette(
            accent = Color(0xFF36C7B1),
            background = Color(0xFF071310),
            sidePanel = Color(0xFF0C1D19),
            panel = Color(0xFF102722),
            raisedSurface = Color(0xFF14312B),
            card = Color(0xFF183B34),
            control = Color(0xFF224C43),
            header = Color(0xFF1B4139),
            border = Color(0xFF2D665A),
            guideBackground = Color(0xFF091815),
            programBackground = Color(0xFF15342E),
            programBorder = Color(0xFF040D0B),
            focusSurface = Color(0xFFD2F3ED),
            focusText = Color(0xFF123A33),
            primaryText = Color(0xFFF3F8F7),
            secondaryText = Color(0xFFA7C2BC)
        )
        "Emerald" -> BrarirenColorPalette(
            accent = Color(0xFF43D28A),
            background = Color(0xFF07120D),
            sidePanel = Color(0xFF0C1D14),
            panel = Color(0xFF10271A),
            raisedSurface = Color(0xFF153220),
            card = Color(0xFF1A3C27),
            control = Color(0xFF245137),
            header = Color(0xFF1D442E),
            border = Color(0xFF2F6A48),
            guideBackground = Color(0xFF09170F),
            programBackground = Color(0xFF173522),
            programBorder = Color(0xFF040C08),
            focusSurface = Color(0xFFD6F2E2),
            focusText = Color(0xFF143A27),
            primaryText = Color(0xFFF3F8F5),
            secondaryText = Color(0xFFA7C3B1)
        )
        else -> BrarirenColorPalette(
            accent = Color(0xFFFF8A24),
            background = Color(0xFF0E1013),
            sidePanel = Color(0xFF15191E),
            panel = Color(0xFF1A1F25),
            raisedSurface = Color(0xFF20262D),
            card = Color(0xFF252C34),
            control = Color(0xFF323B45),
            header = Color(0xFF2A323B),
            border = Color(0xFF3D4752),
            guideBackground = Color(0xFF11151A),
            programBackground = Color(0xFF242B33),
            programBorder = Color(0xFF0B0D10),
            focusSurface = Color(0xFFE9EDF2),
            focusText = Color(0xFF20262D),
            primaryText = Color(0xFFF5F6F7),
            secondaryText = Color(0xFFAEB5BE)
        )
    }

/**
 * Returns exactly four colors, in this fixed order: background, side panel, card, accent. Callers
 * that draw a swatch rely on that order. An unknown name previews the "Dark" palette.
 */
fun brarirenThemePreviewColors(themeName: String): List<Color> {
    val palette = brarirenPaletteForTheme(themeName)
    return listOf(
        palette.background,
        palette.sidePanel,
        palette.card,
        palette.accent
    )
}
