/*
 * The three content sections whose categories can be restricted, visible module-wide.
 */
package com.brariren.player

internal enum class RestrictedCategoryKind {
    LIVE_TV,
    MOVIES,
    TV_SHOWS
}
