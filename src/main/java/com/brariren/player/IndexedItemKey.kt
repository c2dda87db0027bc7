/*
 * Turns a key function taking an index and an item into an index-only lookup over items.
 */
package com.brariren.player

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
