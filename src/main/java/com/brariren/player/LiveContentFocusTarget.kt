/*
 * Three focus targets for live content. The enum is visible only inside this file.
 */
package com.brariren.player

enum class LiveContentFocusTarget {
    CATEGORY,
    CHANNEL,
    PROGRAM
}
