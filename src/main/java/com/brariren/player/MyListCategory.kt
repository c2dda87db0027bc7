/*
 * The two sections of My List: movies and TV shows.
 */
package com.brariren.player

enum class MyListCategory { MOVIES, TV_SHOWS }
