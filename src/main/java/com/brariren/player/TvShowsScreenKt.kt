/*
 * Helpers for a TV-show browse screen: theme color accessors, a focus request that retries, a
 * conditional marquee modifier, and functions that read show details from loosely typed objects.
 * previewInfoFromRaw takes a map or object and calls browseReadProperty once per field, trying
 * several spellings of each name. It then turns what it finds into display strings with
 * browseFirstString, browseValueAsString and browseCollectionSize, and builds a TvShowPreviewInfo
 * from them. These readers keep no state, and a missing value becomes an empty string or zero.
 */
package com.brariren.player

import androidx.compose.foundation.basicMarquee
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import java.util.Locale

private const val MY_LIST_CATEGORY_ID = "__brariren_my_list__"
private const val RECENT_SHOWS_CATEGORY_ID = "__brariren_recent_shows__"
private const val TV_SHOW_CATEGORY_LONG_PRESS_MS = 1_000L
private const val TV_SHOW_POSTER_COLUMNS = 5

/**
 * Each of these is a getter, so it reads BrarirenThemeState.palette on every access and picks up the
 * palette in use at that moment.
 */
private val ShowsBackground: Color get() = BrarirenThemeState.palette.background
private val ShowsSidePanel: Color get() = BrarirenThemeState.palette.sidePanel
private val ShowsCardBackground: Color get() = BrarirenThemeState.palette.card
private val ShowsSelectedSurface: Color get() = BrarirenThemeState.palette.control
private val ShowsFocusSurface: Color get() = BrarirenThemeState.palette.focusSurface
private val ShowsFocusText: Color get() = BrarirenThemeState.palette.focusText

// Retries the focus request with a short delay until one succeeds or the
// attempts run out.
private suspend fun requestTvShowFocusReliably(
    requester: FocusRequester?,
    attempts: Int = 8
): Boolean {
    val target = requester ?: return false
    // A zero or negative count still makes one attempt. With the default of 8, every failure is
    // followed by a 16 ms wait, so the function gives up after about 128 ms.
    repeat(attempts.coerceAtLeast(1)) {
        // Any exception thrown by requestFocus counts as a failed attempt, so the retry loop keeps
        // going.
        val requested = runCatching { target.requestFocus() }.getOrDefault(false)
        if (requested) return true
        delay(16L)
    }
    return false
}
private val ShowsOrange: Color get() = BrarirenThemeState.palette.accent
private val ShowsPrimaryText: Color get() = BrarirenThemeState.palette.primaryText
private val ShowsSecondaryText: Color get() = BrarirenThemeState.palette.secondaryText
private val ShowsBorder: Color get() = BrarirenThemeState.palette.border

private fun browseFormatRating(value: String): String {
    val rating = value
        .trim()
        .replace(",", ".")
        .toDoubleOrNull()

    // Locale.US keeps the decimal point a dot, so " 7,84 " becomes "7.8". Blank or non-numeric
    // input gives "0.0".
    return rating?.let { String.format(Locale.US, "%.1f", it) } ?: "0.0"
}

private fun browseDisplayGenre(value: String): String {
    // "Drama,Comedy|Crime" becomes "Drama / Comedy / Crime". The regex passes also turn "Action
    // /Adventure" into "Action / Adventure".
    return value
        .replace(",", " / ")
        .replace("|", " / ")
        .replace(Regex("\\s*/\\s*"), " / ")
        .replace(Regex("\\s+"), " ")
        .trim()
}

private fun browseNormalizePropertyName(value: String): String {
    // Dropping every non-alphanumeric character and lowercasing makes "backdrop_url",
    // "backdropUrl" and "BACKDROP-URL" all equal "backdropurl", so snake and camel case match each
    // other.
    return value.replace(Regex("[^A-Za-z0-9]"), "").lowercase(Locale.ROOT)
}

/**
 * Lookup goes in order: map keys, then public no-argument methods, then the class's own declared
 * fields. A matching map key is returned even if its value is null. A method result is used only
 * when it is non-null. When several names match, iteration order decides which one wins, not the
 * order of the arguments.
 */
private fun browseReadProperty(target: Any?, vararg names: String): Any? {
    if (target == null) return null

    val normalizedNames = names.map(::browseNormalizePropertyName).toSet()

    if (target is Map<*, *>) {
        val entry = target.entries.firstOrNull { item ->
            item.key?.toString()?.let(::browseNormalizePropertyName) in normalizedNames
        }
        if (entry != null) return entry.value
    }

    val targetClass = target.javaClass

    targetClass.methods
        .firstOrNull { method ->
            method.parameterCount == 0 && browseNormalizePropertyName(
                when {
                    // The get or is prefix is stripped before matching, so getPlot matches "plot"
                    // and isAdult matches "adult".
                    method.name.startsWith("get") && method.name.length > 3 -> method.name.substring(3)
                    method.name.startsWith("is") && method.name.length > 2 -> method.name.substring(2)
                    else -> method.name
                }
            ) in normalizedNames
        }
        ?.let { method ->
            val value = runCatching { method.invoke(target) }.getOrNull()
            if (value != null) return value
        }

    targetClass.declaredFields
        .firstOrNull { field -> browseNormalizePropertyName(field.name) in normalizedNames }
        ?.let { field ->
            val value = runCatching {
                field.isAccessible = true
                field.get(target)
            }.getOrNull()
            return value
        }

    return null
}

/**
 * Numbers go through toString as they are, so 4.5 gives "4.5", and null gives an empty string.
 */
private fun browseValueAsString(value: Any?): String {
    return when (value) {
        null -> ""
        is String -> value.trim()
        is Number -> value.toString()
        else -> value.toString().trim()
    }
}

/**
 * Lists and arrays are searched recursively for the first non-blank string, so listOf("", " a.jpg
 * ") gives "a.jpg". An empty collection gives "".
 */
private fun browseFirstString(value: Any?): String {
    if (value == null) return ""
    if (value is String) return value.trim()

    val iterable = when (value) {
        is Iterable<*> -> value
        is Array<*> -> value.asList()
        else -> null
    }

    if (iterable != null) {
        iterable.forEach { item ->
            val text = browseFirstString(item)
            if (text.isNotBlank()) return text
        }
        return ""
    }

    return browseValueAsString(value)
}

/**
 * Null and any other type count as zero.
 */
private fun browseCollectionSize(value: Any?): Int {
    return when (value) {
        is Map<*, *> -> value.size
        is Collection<*> -> value.size
        is Array<*> -> value.size
        else -> 0
    }
}

private fun previewInfoFromRaw(rawInfo: Any?): TvShowPreviewInfo {
    // Details may be nested under "info" or "seriesInfo". If neither key is present, the raw
    // object itself is read.
    val info = browseReadProperty(rawInfo, "info", "seriesInfo") ?: rawInfo

    val backdrop = browseFirstString(
        browseReadProperty(
            info,
            "backdropUrl",
            "backdrop_url",
            "backdropPath",
            "backdrop_path",
            "backdrop"
        )
    ).ifBlank {
        // Only when the nested details have no backdrop is the outer object searched for one.
        browseFirstString(
            browseReadProperty(
                rawInfo,
                "backdropUrl",
                "backdrop_url",
                "backdropPath",
                "backdrop_path",
                "backdrop"
            )
        )
    }

    // For mpaaRating, " Rated pg-13 " becomes "PG-13", while "null", "0" and "0.0" become empty.
    // seasonCount is the size of the outer object's seasons collection, or 0.
    return TvShowPreviewInfo(
        backdropUrl = backdrop,
        plot = browseValueAsString(
            browseReadProperty(info, "plot", "description", "overview")
        ),
        genre = browseValueAsString(
            browseReadProperty(info, "genre")
        ),
        rating = browseValueAsString(
            browseReadProperty(info, "rating", "rating5based")
        ),
        mpaaRating = browseValueAsString(
            browseReadProperty(
                info,
                "parentalGuidance",
                "parental_guidance",
                "contentRating",
                "content_rating",
                "ageRating",
                "age_rating",
                "mpaaRating",
                "mpaa_rating",
                "certificate",
                "certification",
                "rated",
                "age"
            )
        ).trim()
            .takeIf { value ->
                !value.equals("null", ignoreCase = true) &&
                    value != "0" &&
                    value != "0.0"
            }
            .orEmpty()
            .replace(Regex("^rated\\s+", RegexOption.IGNORE_CASE), "")
            .uppercase(Locale.US),
        releaseDate = browseValueAsString(
            browseReadProperty(
                info,
                "releaseDate",
                "release_date",
                "releasedate"
            )
        ),
        cast = browseValueAsString(
            browseReadProperty(info, "cast", "actors")
        ),
        director = browseValueAsString(
            browseReadProperty(info, "director")
        ),
        seasonCount = browseCollectionSize(
            browseReadProperty(rawInfo, "seasons")
        )
    )
}

private fun Modifier.marqueeWhen(active: Boolean): Modifier {
    return if (active) {
        // Int.MAX_VALUE iterations keeps the text scrolling for as long as active stays true. When
        // it is false, the modifier is returned unchanged.
        basicMarquee(Int.MAX_VALUE)
    } else {
        this
    }
}
