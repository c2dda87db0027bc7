/*
 * Turns a provider's raw channel name into a display name. channelDisplayName drops each leading
 * segment that ends in '|'. stripCategoryDisplayTags then peels leading prefixes, and
 * isRecognizedDisplayTag decides which prefixes ending in ':' count as tags.
 */
package com.brariren.player

import java.util.Locale

private val categoryDisplayPrefix = Regex("""^\s*([^|:]+?)\s*([|:])\s*""")
/**
 * UK is added because the ISO country list only has GB.
 */
private val countryCodes = Locale.getISOCountries().toSet() + "UK"
private val languageCodes = Locale.getISOLanguages().toSet()
private val qualityTags = setOf("4K", "UHD", "FHD", "HD", "SD", "HEVC", "HDR")
private val qualityPrefix = Regex("""^(?:4K|UHD|FHD|HD|SD|HEVC|HDR)[ _-]+""", RegexOption.IGNORE_CASE)
private val tagWhitespace = Regex("""\s+""")
private val networkTags = setOf(
    "NF", "NETFLIX",
    "AMZ", "AMZN", "AMAZON", "AMAZONPRIME", "PRIME", "PRIMEVIDEO",
    "DSNP", "DISNEY", "DISNEY+", "DISNEYPLUS",
    "HBO", "HMAX", "MAX",
    "HULU",
    "ATVP", "ATV+", "APPLETV", "APPLETV+",
    "PARAMOUNT", "PARAMOUNT+", "P+", "PCOK", "PEACOCK",
    "BBC", "ITV", "CBC", "CTV",
    "ABC", "CBS", "NBC", "FOX", "PBS",
    "ESPN", "TSN", "SPORTSNET"
)

fun isRecognizedDisplayTag(value: String): Boolean {
    val tag = value.trim().trim('[', ']', '(', ')').uppercase(Locale.ROOT)
    val words = tag.split(tagWhitespace)
    // For example, 'UK EN HD' is country, language, quality; a lone country code also passes,
    // since all() on an empty list is true.
    if (words.firstOrNull() in countryCodes && words.drop(1).all { it.lowercase(Locale.ROOT) in languageCodes || it in qualityTags }) return true
    // For example, 'HD-DISNEY PLUS' loses its quality prefix and separators and becomes
    // DISNEYPLUS.
    val network = tag.replace(qualityPrefix, "").filterNot { it.isWhitespace() || it == '-' || it == '_' }
    return network in networkTags
}

fun stripCategoryDisplayTags(providerName: String): String {
    var value = providerName
    while (true) {
        val match = categoryDisplayPrefix.find(value) ?: return value
        if (match.groupValues[1].isBlank()) return value
        // A ':' prefix goes only if it is a tag: 'UK: BBC One' becomes 'BBC One', but 'Doctor Who:
        // Live' stays whole.
        if (match.groupValues[2] == ":" && !isRecognizedDisplayTag(match.groupValues[1])) return value
        val remainder = value.substring(match.range.last + 1).trimStart()
        // Never strips to nothing: 'UK:' is returned as is.
        if (remainder.isBlank()) return value
        value = remainder
    }
}

fun channelDisplayName(providerName: String): String {
    var value = providerName
    while (true) {
        val separator = value.indexOf('|')
        if (separator < 0) return stripCategoryDisplayTags(value)
        val remainder = value.substring(separator + 1).trimStart()
        // 'Sports | BBC |' returns 'BBC |', because nothing follows its last '|'.
        if (remainder.isBlank()) return value
        value = remainder
    }
}
