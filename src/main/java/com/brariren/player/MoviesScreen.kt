/*
 * Supplies theme colors, constants and small helpers for the movie browse screen. The colors are
 * getters, so each read takes the current theme palette instead of a value fixed when the file
 * loads.
 */
package com.brariren.player

import androidx.compose.foundation.basicMarquee
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import java.util.Locale

private val MoviesBackground get() = BrarirenThemeState.palette.background
private val MoviesSidePanel get() = BrarirenThemeState.palette.sidePanel
private val MoviesCardBackground get() = BrarirenThemeState.palette.card
private val MoviesSelectedSurface get() = BrarirenThemeState.palette.control
private val MoviesOrange get() = BrarirenThemeState.palette.accent
private val MoviesFocusSurface get() = BrarirenThemeState.palette.focusSurface
private val MoviesFocusText get() = BrarirenThemeState.palette.focusText
private val MoviesPrimaryText get() = BrarirenThemeState.palette.primaryText
private val MoviesSecondaryText get() = BrarirenThemeState.palette.secondaryText
private val MoviesBorder get() = BrarirenThemeState.palette.border

private const val MOVIE_CATEGORY_LONG_PRESS_MS = 1_000L
private const val MOVIE_MY_LIST_CATEGORY_ID = "__brariren_movie_my_list__"
private const val RECENT_MOVIES_CATEGORY_ID = "__brariren_recent_movies__"
private const val MOVIE_POSTER_COLUMNS = 5

/**
 * Leaves the modifier unchanged when inactive; otherwise the text scrolls without end.
 */
private fun Modifier.marqueeWhen(active: Boolean): Modifier =
    if (active) basicMarquee(iterations = Int.MAX_VALUE) else this

// Retries focus requests one frame apart, since the target may not be attached yet.
private suspend fun requestMovieFocusReliably(requester: FocusRequester?, attempts: Int = 8): Boolean {
    if (requester == null) return false
    // At least one attempt runs even when attempts is zero or negative, and a request that throws
    // counts as a miss.
    repeat(attempts.coerceAtLeast(1)) {
        if (runCatching { requester.requestFocus() }.getOrDefault(false)) return true
        delay(16L)
    }
    return false
}

private fun movieBrowseFormatRating(value: String): String {
    // A comma decimal is accepted, so "8,46" becomes 8.46 and prints as "8.5"; text that does not
    // parse shows "0.0".
    val parsed = value.trim().replace(",", ".").toDoubleOrNull()
    return if (parsed != null) String.format(Locale.US, "%.1f", parsed) else "0.0"
}

/**
 * Commas and pipes become slashes with single spaces, so "Drama,Comedy| War" becomes "Drama /
 * Comedy / War".
 */
private fun movieBrowseDisplayGenre(value: String): String =
    value.replace(",", " / ")
        .replace("|", " / ")
        .replace(Regex("\\s*/\\s*"), " / ")
        .replace(Regex("\\s+"), " ")
        .trim()
