/*
 * App-wide limits shared by the stores.
 */
package com.brariren.player

object Constants {
    // How many recently watched movies or series are kept; parseRecentIds reads at most ten.
    const val RECENTLY_WATCHED_UI_COUNT = 10
}
