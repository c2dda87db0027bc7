package com.brariren.player

/**
 * The full result of an Xtream login:
 * session + account/plan information.
 */
data class XtreamLogin(
    val session: XtreamSession,
    val account: XtreamAccountInfo
)
