/*
 * Adapts a two-argument key function into a per-index lookup over one fixed list.
 */
package com.brariren.player

/** Maps a lazy-list index to the key of the item at that index. */
class EpisodeKeyLookup<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
