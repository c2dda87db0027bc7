/*
 * Account status fields kept as strings, plus allowed output formats.
 */
package com.brariren.player

data class XtreamAccountInfo(
    val username: String,
    val status: String,
    val expirationDate: String,
    val maxConnections: String,
    val activeConnections: String,
    val allowedOutputFormats: List<String>
)
