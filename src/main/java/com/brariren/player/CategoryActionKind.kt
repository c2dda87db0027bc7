/*
 * The kind of category a category action applies to: LIVE_TV, MOVIES or TV_SHOWS.
 */
package com.brariren.player

enum class CategoryActionKind { LIVE_TV, MOVIES, TV_SHOWS }
