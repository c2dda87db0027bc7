/*
 * Parses M3U playlist text into channels. Each #EXTINF line carries quoted attributes (tvg-id,
 * tvg-name, tvg-logo, tvg-chno, group-title) and, after the comma that follows them, the display
 * name; the next line that is not a comment is that channel's stream URL. Lines outside such pairs
 * are ignored, so text that is not a playlist gives an empty list.
 */
package com.brariren.player

object M3uParser {
    private val attributePattern = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")

    fun parse(text: String): List<M3uChannel> {
        val channels = mutableListOf<M3uChannel>()
        var pendingInfo: String? = null
        text.lineSequence().map(String::trim).forEach { line ->
            val info = pendingInfo
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> pendingInfo = line
                line.isEmpty() || line.startsWith("#") -> Unit
                info != null -> {
                    channels += parseChannel(info, line, channels.size + 1)
                    pendingInfo = null
                }
            }
        }
        return channels
    }

    private fun parseChannel(info: String, streamUrl: String, position: Int): M3uChannel {
        val attributes = attributePattern.findAll(info).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
        // Quoted values may hold commas, so the name is looked for once the attributes are gone.
        val name = info.replace(attributePattern, "").substringAfter(',', "").trim()
        return M3uChannel(
            number = attributes["tvg-chno"]?.toIntOrNull() ?: position,
            name = name.ifBlank { attributes["tvg-name"].orEmpty() }.ifBlank { "Channel $position" },
            group = attributes["group-title"].orEmpty(),
            url = streamUrl,
            logo = attributes["tvg-logo"].orEmpty(),
            tvgId = attributes["tvg-id"].orEmpty()
        )
    }
}
