/*
 * Immutable value pairing a stream's numeric id with its EPG channel id.
 */
package com.brariren.player

data class ProviderXmlTvTarget(val streamId: Int, val epgChannelId: String)
