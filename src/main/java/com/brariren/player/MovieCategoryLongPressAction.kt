/*
 * Reports a long press on a category together with the id of a neighbour that can take focus next.
 */
package com.brariren.player

internal class MovieCategoryLongPressAction(
    private val categories: List<MovieBrowseCategory>,
    private val onCategoryLongPress: (categoryId: String, categoryName: String, fromRemote: Boolean, nextFocusCategoryId: String?) -> Unit,
    private val category: MovieBrowseCategory
) : (Boolean) -> Unit {
    override fun invoke(fromRemote: Boolean) {
        val index = categories.indexOfFirst { it.id == category.id }
        onCategoryLongPress(
            category.id,
            category.name,
            fromRemote,
            // Prefer the following category; fall back to the preceding one for the last entry.
            when {
                // With three entries, indexes 0 and 1 pick the next id and index 2 the previous; a
                // missing id (-1) or a lone entry gives null.
                index in 0 until categories.lastIndex -> categories[index + 1].id
                index > 0 -> categories[index - 1].id
                else -> null
            }
        )
    }
}
