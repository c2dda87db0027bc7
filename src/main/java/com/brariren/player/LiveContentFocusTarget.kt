/*
 * Three focus targets for live content: the category list, the channel list and the programmes.
 */
package com.brariren.player

enum class LiveContentFocusTarget {
    CATEGORY,
    CHANNEL,
    PROGRAM
}
