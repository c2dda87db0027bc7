/*
 * Adapts a per-category content-type selector to an index lookup; the index must lie within the
 * items.
 */
package com.brariren.player

private class CategoryItemContentType(
    private val contentType: (TvBrowseCategory) -> Any?,
    private val items: List<TvBrowseCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val category = items[index]
        return contentType(category)
    }
}
