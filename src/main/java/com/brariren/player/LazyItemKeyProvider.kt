/*
 * Adapts a per-item key selector into one that takes a list index.
 */
package com.brariren.player

private class LazyItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
