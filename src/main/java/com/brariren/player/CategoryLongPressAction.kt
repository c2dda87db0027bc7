/*
 * Wraps a long press on one category so the callback also gets a neighbour to move focus to, found
 * by matching ids in the list.
 */
package com.brariren.player

internal class CategoryLongPressAction(
    private val categories: List<TvBrowseCategory>,
    private val onCategoryLongPress: (
        String,
        String,
        Boolean,
        String?
    ) -> Unit,
    private val category: TvBrowseCategory
) : (Boolean) -> Unit {
    override fun invoke(fromRemote: Boolean) {
        // An absent id yields -1 and, like a single-entry list, falls to null; with three entries,
        // index 2 gives the id at index 1.
        val currentIndex = categories.indexOfFirst { candidate ->
            candidate.id == category.id
        }
        // Focus goes to the following category, or to the preceding one for the last entry.
        val nextFocusCategoryId = when {
            currentIndex in 0 until categories.lastIndex -> {
                categories[currentIndex + 1].id
            }

            currentIndex > 0 -> {
                categories[currentIndex - 1].id
            }

            else -> null
        }
        onCategoryLongPress(
            category.id,
            category.name,
            fromRemote,
            nextFocusCategoryId
        )
    }
}
