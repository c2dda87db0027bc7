/*
 * Holds mutable focus state kept separately for each settings page.
 */
package com.brariren.player

/**
 * Per-page focus bookkeeping: whether the initial focus has been consumed, and the set of
 * explicit focus requests made on the page.
 */
internal class SettingsPageFocusEntry {
    var initialFocusConsumed: Boolean = false
    /**
     * A set ignores a repeated string-and-number pair, so each request is stored once.
     */
    val explicitRequests: MutableSet<Pair<String, Int>> = mutableSetOf()
}
