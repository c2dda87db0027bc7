/*
 * Holds the restore state that AppRecovery.consumeRecoveryPlan builds; its defaults match that
 * method's fallbacks, and pending false means there is nothing to restore.
 */
package com.brariren.player

data class AppRecoveryPlan(
    val pending: Boolean = false,
    val safeRoot: Boolean = false,
    val section: String = "LIVE_TV",
    val liveGroup: String = "All channels",
    val liveChannelKey: String = "",
    val liveFocusTarget: String = "CATEGORY",
    val movieCategoryId: String = "",
    val movieFocusId: Int = -1,
    val movieFocusTarget: String = "CATEGORY",
    val tvShowCategoryId: String = "",
    val tvShowFocusId: Int = -1,
    val tvShowFocusTarget: String = "CATEGORY"
)
