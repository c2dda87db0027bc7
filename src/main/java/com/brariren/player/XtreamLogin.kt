package com.brariren.player

/**
 * Resultado completo del login Xtream:
 * sesión + información de la cuenta/plan.
 */
data class XtreamLogin(
    val session: XtreamSession,
    val account: XtreamAccountInfo
)
