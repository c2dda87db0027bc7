/*
 * Orders channels by favourite status, reading the current favourite key set on each comparison.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// Sorts favourite channels before the others.
internal class FavouriteChannelComparator(
    private val favouriteKeysState: MutableState<Set<String>>
) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val bFavourite = storageKey(b) in favouriteKeysState.value
        val aFavourite = storageKey(a) in favouriteKeysState.value
        // Boolean order puts false before true, so comparing b to a ranks a favourite a first; two
        // favourites or two non-favourites compare 0.
        return bFavourite.compareTo(aFavourite)
    }
}
