/*
 * Builds VOD display text by stripping tags, then possibly dropping a single-word prefix before
 * the first " - ".
 */
package com.brariren.player

internal fun vodDisplayTitle(value: String, recognizedDashOnly: Boolean = false): String {
    val original = value.trim()
    val cleaned = stripCategoryDisplayTags(original)
    val separator = cleaned.indexOf(" - ")
    if (separator <= 0) return cleaned
    val prefix = cleaned.substring(0, separator)
    if (prefix.any { it.isWhitespace() }) return cleaned
    // Without recognizedDashOnly, a title left unchanged by tag stripping drops its prefix;
    // otherwise only a recognized tag prefix is dropped, and a blank remainder keeps the whole
    // title.
    if ((!recognizedDashOnly && cleaned == original) || isRecognizedDisplayTag(prefix)) {
        return stripCategoryDisplayTags(cleaned.substring(separator + 3).trimStart().ifBlank { cleaned })
    }
    return cleaned
}

/**
 * Initials shown on a cover without artwork: the first letters of the first two words of the
 * display title, upper-cased, so "the dark knight" gives "TD".
 */
internal fun vodCoverInitials(name: String): String =
    vodDisplayTitle(name).split(Regex("\\s+")).filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }
