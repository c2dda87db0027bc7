/*
 * Separates live, movie and series content; each XtreamCategory carries one of these values.
 */
package com.brariren.player

enum class XtreamContentType {
    LIVE, MOVIE, SERIES
}
