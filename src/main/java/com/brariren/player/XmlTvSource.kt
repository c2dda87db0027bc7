/*
 * One external XMLTV feed: a display name, used in progress messages, match info and region
 * scoring, and the URL of the feed (a ".gz" path is read as gzip).
 */
package com.brariren.player

data class XmlTvSource(
    val name: String,
    val url: String
)
