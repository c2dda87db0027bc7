/*
 * One channel of an M3U playlist: its number (tvg-chno, else its position in the file), display
 * name, group-title, stream URL, tvg-logo and tvg-id (the guide channel id).
 */
package com.brariren.player

data class M3uChannel(
    val number: Int,
    val name: String,
    val group: String,
    val url: String,
    val logo: String = "",
    val tvgId: String = ""
)
