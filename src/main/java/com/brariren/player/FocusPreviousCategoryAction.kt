/*
 * Asks for focus on the category just before this one, located by id.
 */
package com.brariren.player

internal class FocusPreviousCategoryAction(
    private val categories: List<TvBrowseCategory>,
    private val requestCategoryFocusAt: (Int) -> Unit,
    private val category: TvBrowseCategory
) : () -> Unit {
    override fun invoke() {
        val currentIndex = categories.indexOfFirst { candidate ->
            candidate.id == category.id
        }
        // Index 0 (first entry) or -1 (id absent) requests nothing.
        if (currentIndex > 0) {
            requestCategoryFocusAt(currentIndex - 1)
        }
    }
}
