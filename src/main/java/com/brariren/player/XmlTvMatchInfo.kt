/*
 * Records an XMLTV channel match: source, channel id, tier and integer confidence.
 */
package com.brariren.player

data class XmlTvMatchInfo(
    val sourceName: String,
    val xmlChannelId: String,
    val tier: XmlTvMatchTier,
    val confidence: Int
)
