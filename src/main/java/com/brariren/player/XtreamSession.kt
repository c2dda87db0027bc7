/*
 * Server address and credentials for one session; liveExtension defaults to "ts" when omitted.
 */
package com.brariren.player

data class XtreamSession(
    val serverUrl: String,
    val username: String,
    val password: String,
    val liveExtension: String = "ts"
)
