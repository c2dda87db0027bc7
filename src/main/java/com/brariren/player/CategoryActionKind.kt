/*
 * Module-internal enum with constants LIVE_TV, MOVIES and TV_SHOWS.
 */
package com.brariren.player

enum class CategoryActionKind { LIVE_TV, MOVIES, TV_SHOWS }
