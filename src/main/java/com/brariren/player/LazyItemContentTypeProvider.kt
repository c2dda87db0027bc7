/*
 * Adapts a per-item content-type selector to take a list index; null types pass through.
 */
package com.brariren.player

private class LazyItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
