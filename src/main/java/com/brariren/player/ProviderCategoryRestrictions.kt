/*
 * Works out which provider categories count as adult and merges them with manual lists, minus
 * unlocked names. The two name builders produce per-category lists that the merge combines with
 * the manual and unlocked maps.
 */
package com.brariren.player

internal fun providerAdultFlag(fields: Sequence<Pair<String, Any?>>): Boolean {
    return fields.any { (name, value) ->
        val key = name.lowercase().filter { it.isLetterOrDigit() }
        // Keys are lowercased and stripped of non-alphanumerics, so "Is_Adult" matches "isadult".
        // A value is true for Boolean true, a number equal to 1, or a trimmed "1", "true" or
        // "yes".
        key in setOf("adultcontent", "isadult", "isadultcontent", "adult") && when (value) {
            is Boolean -> value
            is Number -> value.toDouble() == 1.0
            is String -> value.trim().lowercase() in setOf("1", "true", "yes")
            else -> false
        }
    }
}

/**
 * A category matches by its adult flag or by a name starting with "XXX" in any case. The "all"
 * entry is always excluded, and of names differing only in case the first is kept.
 */
internal fun providerRestrictedCategoryNames(categories: List<XtreamCategory>): List<String> =
    categories.asSequence()
        .filter { !it.isAll && (it.isAdult || it.name.trimStart().startsWith("XXX", ignoreCase = true)) }
        .map { it.name.trim() }
        .filter(String::isNotEmpty)
        .distinctBy { it.lowercase() }
        .toList()

/**
 * Only the category id is trimmed before the lookup, so set entries with spaces never match.
 */
internal fun providerContentRestrictedCategoryNames(
    categories: List<XtreamCategory>,
    adultCategoryIds: Set<String>
): List<String> = categories.asSequence()
    .filter { !it.isAll && it.id.trim() in adultCategoryIds }
    .map { it.name.trim() }
    .filter(String::isNotEmpty)
    .distinctBy { it.lowercase() }
    .toList()

// Unlocked names are removed case-insensitively; playlists left with no names are dropped.
internal fun mergedCategoryRestrictions(
    manual: Map<String, List<String>>,
    provider: Map<String, List<String>>,
    unlocked: Map<String, List<String>> = emptyMap()
): Map<String, List<String>> =
    (manual.keys + provider.keys).mapNotNull { playlistId ->
        val allowed = unlocked[playlistId].orEmpty().map(String::lowercase).toSet()
        // Manual names come first, so a name present in both keeps its manual spelling.
        val names = ((manual[playlistId].orEmpty() + provider[playlistId].orEmpty()).filterNot { it.lowercase() in allowed }
            .distinctBy { it.lowercase() })
        if (names.isEmpty()) null else playlistId to names
    }.toMap()
