/*
 * Adapts a per-category key selector to the index-based key lambda a lazy list expects.
 */
package com.brariren.player

private class CategoryItemKey(
    private val key: (TvBrowseCategory) -> Any,
    private val items: List<TvBrowseCategory>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val category = items[index]
        return key(category)
    }
}
