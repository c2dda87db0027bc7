/*
 * A channel to match against XMLTV; EPG id and group default to empty.
 */
package com.brariren.player

data class XmlTvTarget(
    val key: String,
    val epgChannelId: String = "",
    val channelName: String,
    val channelGroup: String = ""
)
