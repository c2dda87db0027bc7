/*
 * The three content sections whose categories can be restricted, visible module-wide.
 */
package com.brariren.player

enum class RestrictedCategoryKind {
    LIVE_TV,
    MOVIES,
    TV_SHOWS
}
