/*
 * Focus in My List sits on the category row or a poster.
 */
package com.brariren.player

enum class MyListFocusTarget { CATEGORY, POSTER }
