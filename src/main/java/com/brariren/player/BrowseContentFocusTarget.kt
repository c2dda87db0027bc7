/*
 * Module-internal enum with two constants, CATEGORY and POSTER.
 */
package com.brariren.player

internal enum class BrowseContentFocusTarget { CATEGORY, POSTER }
